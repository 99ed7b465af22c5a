/*
 * Loads every persisted setting, counter and deal from the default SharedPreferences into plain
 * fields in the constructor, and each setter or recorder writes its own keys back through an
 * editor that is applied. The current deal lives under the "dealType" and "dealData_" keys, which
 * setDeal and loadBuiltinDeal write and restoreDeal reads back on later launches. New deals are
 * lines of the builtin raw resource, chosen by loadBuiltinDeal from indexes not yet used; the used
 * set is persisted too. Wins pass through recordWin, which updates GameStatistics, both streak
 * counters, daily challenge records kept in a separate preferences file and, when signed in,
 * leaderboards and achievements through the play services helper.
 */
package com.belvomex.freecell;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tracks all the persistent game state such as deals and statistics, and reads and writes the information
 * from/to SharedPreferences with a set of key names.
 */
class GameState
{
  /**
   * Type of the current deal; recordWin treats type 2 as a daily challenge.
   */
  int dealType;
  int gameNumber;
  Deal currentDeal;

  boolean soundEnabled;
  boolean leftHanded;
  boolean shadeBlockedCards;
  boolean autoMoveEnabled;
  boolean statusBarShown;
  boolean toolBarAutohide;
  boolean timerEnabled;
  boolean winningAnimationEnabled;
  int animationSpeed;
  int cardFace;
  int cardBack;
  int appBackground;
  /**
   * Day key whose record updateDailyChallengeState reads and writes in the DailyChallengeState
   * preferences.
   */
  long dailyChallengeDay;
  /**
   * Number of days with a first stored daily challenge result; raised only when
   * updateDailyChallengeState returns true.
   */
  int dailyChallengeDayCount;
  /**
   * True when no version was stored, so the initial state has never been saved.
   */
  final boolean firstRun;
  boolean helpShown;
  int version;
  int hintBalance;
  int sessionCount;
  int secondCount;
  /**
   * Winning streak kept apart from stats.currentWinningStreak under its own key; recordWin
   * compares it with longestWinningStreak to decide when to report the streak leaderboard.
   */
  private int currentWinningStreak;
  int longestWinningStreak;
  int interstitialClicks;
  final GameStatistics stats;

  /**
   * Indexed by cardBack; getCardBackRes falls back to the gray back for any out-of-range index.
   */
  static final int[] CARD_BACKS = { R.drawable.back_gray, R.drawable.back_red, R.drawable.back_blue };

  /**
   * Indexed by appBackground. The last three entries are color ids stored negated, so their sign
   * sets them apart from the drawable ids.
   */
  private static final int[] BACKGROUNDS =
    { R.drawable.background_green
    , R.drawable.background_blue
    , R.drawable.background_gray
    , R.drawable.background_red
    , R.drawable.background_wood
    , R.drawable.background_leather
    , R.drawable.background_blue_paper
    , R.drawable.background_gray_paper
    , R.drawable.background_green_felt
    , R.drawable.background_red_paper
    , -R.color.colorRoyalPurple
    , -R.color.colorRoyalPink
    , -R.color.colorPopstar
    };

  /**
   * Same order as BACKGROUNDS, so one appBackground index selects matching entries in both arrays.
   */
  static final int[] BACKGROUNDS_SMALL =
    { R.drawable.background_green_small
    , R.drawable.background_blue_small
    , R.drawable.background_gray_small
    , R.drawable.background_red_small
    , R.drawable.background_wood_small
    , R.drawable.background_leather_small
    , R.drawable.background_blue_paper_small
    , R.drawable.background_gray_paper_small
    , R.drawable.background_green_felt_small
    , R.drawable.background_red_paper_small
    , -R.color.colorRoyalPurple
    , -R.color.colorRoyalPink
    , -R.color.colorPopstar
    };

  /**
   * Incremental achievements, each advanced by one on every win reported while signed in.
   */
  private static final int[] ACHIEVEMENT_IDS =
  { R.string.achievement_100_club
  , R.string.achievement_500_club
  , R.string.achievement_1000_club
  , R.string.achievement_master
  };

  /**
   * Indexes into the builtin deal resource that have been dealt since the last reset, persisted
   * under "usedDeals" in the set's toString form.
   */
  private final Set<Integer> usedDealIndexes = new HashSet<>();

  /**
   * In-memory copy of the saved generated deals: entry i is stored under the prefix
   * "generatedDeals" + i + "_", and the total under "generatedDeals_count".
   */
  private final List<GameSpec> generatedDeals = new ArrayList<>();
  /**
   * False on Amazon devices, which makes isClientConnected refuse every report.
   */
  final boolean servicesEnabled = !AppUtil.isAmazonDevice();
  private final Context context;
  private final SharedPreferences prefs;
  /**
   * Opened lazily; read it through getDailyChallengePrefs rather than directly.
   */
  private SharedPreferences dailyChallengePrefs;
  /**
   * Once nonzero, holds the millisecond time at which it was first saved.
   */
  long belvomexId;

  GameState(Context context)
  {
    this.context = context;
    prefs = PreferenceManager.getDefaultSharedPreferences(context);

    // 0 means no id has been assigned yet; ensureBelvomexId assigns one on the first save.
    belvomexId = prefs.getLong("belvomexId", 0);
    dealType = prefs.getInt("dealType", 0);
    gameNumber = prefs.getInt("gameNumber", 0);
    soundEnabled = prefs.getBoolean("enableSound", true);
    leftHanded = prefs.getBoolean("leftHanded", false);
    shadeBlockedCards = prefs.getBoolean("shadeBlockedCards", true);
    autoMoveEnabled = prefs.getBoolean("enableAutoMove", true);
    statusBarShown = prefs.getBoolean("statusBar", false);
    toolBarAutohide = prefs.getBoolean("toolBarAutohide", true);
    timerEnabled = prefs.getBoolean("enableTimer", true);
    winningAnimationEnabled = prefs.getBoolean("enableWinningAnimation", true);
    animationSpeed = prefs.getInt("animationSpeed", 200);
    cardFace = prefs.getInt("cardFace", 0);
    cardBack = prefs.getInt("cardBack", 0);
    // Index 8 selects the green felt entry of BACKGROUNDS.
    appBackground = prefs.getInt("appBackground", 8);
    dailyChallengeDay = prefs.getLong("dailyChallengeDay", 0);
    dailyChallengeDayCount = prefs.getInt("dailyChallengeDayCount", 0);
    helpShown = prefs.getInt("help", 0) == 529476291;
    version = prefs.getInt("version", 0);
    hintBalance = prefs.getInt("hintBalance", 25);
    sessionCount = prefs.getInt("sessionCount", 0);
    secondCount = prefs.getInt("secondCount", 0);
    currentWinningStreak = prefs.getInt("currentWinningStreak", 0);
    longestWinningStreak = prefs.getInt("longestWinningStreak", 0);
    // the banner click counter is read but not kept
    prefs.getInt("counterBannerClick", 0);
    interstitialClicks = prefs.getInt("counterInterstitialClick", 0);
    // A negative stored game number is replaced by 1.
    if (gameNumber < 0)
      gameNumber = 1;

    // Statistics and saved deal lists are loaded before the branch below, so they are ready when a
    // deal is restored or created.
    stats = new GameStatistics(prefs);
    loadDeals("generatedDeals", generatedDeals);
    loadUsedIndexes("usedDeals", usedDealIndexes);

    // Stored version 0 means first run; version is then set to 1 and saved so later launches take
    // the restore path.
    firstRun = version == 0;
    // The session count is raised here so that whichever branch runs saves the new value.
    sessionCount++;

    if (firstRun)
    {
      Log.i("FreeCell", "First time");
      version = 1;
      saveInitialState();
    }
    else
    {
      saveSessionCount();
      // On success the constructor returns with the restored deal; any exception is logged and
      // falls through to dealing a new one. That logging casts context, so it must be a
      // MainActivity.
      try
      {
        restoreDeal();
        return;
      }
      catch (Exception e)
      {
        Log.e("FreeCell", e.toString());
        ((MainActivity)context).logEventText("error_retrieve_deal", e.toString());
      }
    }

    // Reached on first run or after a failed restore: a new builtin deal is made current and
    // written with its state.
    setDeal(createDeal());
  }

  private void loadDeals(String dealSaveId, List<GameSpec> list)
  {
    // A missing count reads as 0 and leaves the list empty; entry i is read with the prefix, e.g.
    // "generatedDeals0_".
    int count = prefs.getInt(dealSaveId + "_count", 0);
    for (int i = 0; i < count; i++)
      list.add(readDeal(dealSaveId + Integer.toString(i) + "_"));
  }

  private void loadUsedIndexes(String dealSaveId, Set<Integer> set)
  {
    final String describer = prefs.getString(dealSaveId, "");
    if (describer.length() == 0)
      return;

    // Parses the toString form written by loadBuiltinDeal: "[3, 17, 42]" loses its whitespace to
    // "[3,17,42]", the brackets are cut, and splitting on commas yields 3, 17 and 42.
    String withoutWhiteSpaces = describer.replaceAll("[\\p{Z}\\s]+", "");
    String substr = withoutWhiteSpaces.substring(1, withoutWhiteSpaces.length() - 1);
    String[] numbers = substr.split(",");
    for (String number : numbers)
      set.add(Integer.parseInt(number));
  }

  private GameSpec readDeal(String saveId)
  {
    // Missing keys read as empty strings and are passed to GameSpec as they are.
    String layout = prefs.getString(saveId + "startPosition", "");
    String desc = prefs.getString(saveId + "solution1", "");

    return new GameSpec(layout, desc);
  }

  /**
   * Helper function to submit score to the given leaderboard
   */
  private void reportLeaderboardScore(PlayServicesHelper helper, int resourceCode, long score)
  {
    if (!isClientConnected(helper))
      return;

    // The resource code names a string that holds the leaderboard id.
    String lbId = context.getResources().getString(resourceCode);
    helper.submitScore(lbId, score);
  }

  private void saveInitialState()
  {
    SharedPreferences.Editor editor = prefs.edit();
    // The first save assigns the id.
    ensureBelvomexId(editor);
    editor.putInt("version", version);
    editor.putInt("sessionCount", sessionCount);
    editor.apply();
  }

  /**
   * Updates the appropriate achievement milestones. Should only be called if the player has just won
   * the game.
   */
  private void reportWinAchievements(PlayServicesHelper helper)
  {
    if (!isClientConnected(helper))
      return;

    String lb = context.getResources().getString(R.string.leaderboard_wins);
    Log.i("FreeCell", "Updating score to leaderboard");
    // The wins leaderboard is incremented once per reported win rather than set to a value.
    helper.incrementScore(lb);

    Log.i("FreeCell", "Submitting achievement 1");
    helper.unlockAchievement(context.getResources().getString(R.string.achievement_first_win));
    for (int id : ACHIEVEMENT_IDS)
    {
      String achievement = context.getResources().getString(id);
      Log.i("FreeCell", "Submitting achievement " + achievement);
      helper.incrementAchievement(achievement);
    }

    // A perfect win also unlocks the efficient achievement.
    if (currentDeal.isPerfectWin())
      helper.unlockAchievement(context.getResources().getString(R.string.achievement_efficient));
  }

  private void saveSessionCount()
  {
    SharedPreferences.Editor editor = prefs.edit();
    ensureBelvomexId(editor);
    editor.putInt("sessionCount", sessionCount);
    editor.apply();
  }

  /**
   * Stores the current deal's result for the daily challenge day unless a better or equal score is
   * already stored. Returns true only if there was no earlier record for that day.
   */
  private boolean updateDailyChallengeState()
  {
    DailyChallengeRecord oldRecord = getDailyChallengeState(dailyChallengeDay);
    // Ties are not stored: with an old score of 500, a new 500 returns false and writes nothing,
    // while a new 600 is stored but still returns false because a record already existed.
    if (oldRecord != null && currentDeal.score <= oldRecord.score)
    {
      Log.i("FreeCell", "updateDailyChallengeState: returning false, not better (new score=" + currentDeal.score + ", old score=" + oldRecord.score + ")");
      return false;
    }

    DailyChallengeRecord newRecord = new DailyChallengeRecord(currentDeal.score, currentDeal.seconds, currentDeal.numMoves);
    String key = String.valueOf(dailyChallengeDay);
    String data = newRecord.toString();
    Log.i("FreeCell", "updateDailyChallengeState: updating key " + key + " with " + data);
    SharedPreferences.Editor editor = getDailyChallengePrefs().edit();
    editor.putString(key, data);
    editor.apply();
    // True only for the first record of a day, so dailyChallengeDayCount counts each day once.
    return oldRecord == null;
  }

  /**
   * Saves the layout code string and the solution string, both to memory and preferences
   */
  private void saveDeal(String saveId, List<GameSpec> list, GameSpec spec)
  {
    SharedPreferences.Editor editor = prefs.edit();
    // The slot index is the list size before adding: with two saved deals the new one goes under
    // "generatedDeals2_" and the count becomes 3.
    putDeal(saveId + Integer.toString(list.size()) + "_", spec, editor);
    list.add(spec);
    editor.putInt(saveId + "_count", list.size());
    editor.apply();
  }

  /**
   * Creates a deal from the next built-in game and makes it the current deal.
   */
  private Deal createDeal()
  {
    GameSpec spec = nextBuiltinDeal();
    // Uses the current dealType; the deal is given the same preferences that restoreDeal and
    // setDeal hand it.
    Deal result = new Deal(dealType, spec);
    currentDeal = result;
    result.prefs = prefs;
    return result;
  }

  /**
   * Picks an unused index, loads that built-in deal and saves it together with the updated set of
   * used indexes.
   */
  private GameSpec loadBuiltinDeal(int resId, String dealStateKey, Set<Integer> dealState)
  {
    // Once 99 or more indexes are used, the set is emptied and dealing starts over.
    if (dealState.size() >= 99)
    {
      dealState.clear();
    }

    int index;
    // Above 90 used indexes, a scan takes the lowest index from 0 to 99 not in the set instead of
    // random draws; e.g. with 0 to 92 used except 7, index 7 is chosen.
    if (dealState.size() > 90)
    {
      index = 0;
      for (int i = 0; i < 100; i++)
      {
        if (!dealState.contains(i))
        {
          index = i;
          break;
        }
      }
    }
    else
    {
      // Otherwise Deal.randomInt(100) is drawn until the result is not in the set.
      do
      {
        index = Deal.randomInt(100);
      }
      while (dealState.contains(index));
    }
    // The index is marked used before reading, so the saved set includes it even when the read
    // fails.
    dealState.add(index);

    long t = System.nanoTime();
    GameSpec spec = readDealAt(context, resId, index);
    Log.i("FreeCell", "loadWinningDeal for builtin " + dealStateKey + ", index=" + index + " took " + AppUtil.elapsedMillis(t) + "ms");
    // A missing line or a read failure yields the default spec.
    if (spec == null)
      spec = GameSpec.DEFAULT_SPEC;

    SharedPreferences.Editor editor = prefs.edit();
    // The used set and the dealt layout go out in one apply, under the "dealData_" keys that
    // restoreDeal reads.
    editor.putString(dealStateKey, dealState.toString());
    putDeal("dealData_", spec, editor);
    editor.apply();
    return spec;
  }

  private void putDeal(String prefix, GameSpec spec, SharedPreferences.Editor editor)
  {
    // The layout code goes under prefix + "startPosition" and the description under prefix +
    // "solution1", the keys readDeal reads.
    editor.putString(prefix + "startPosition", spec.layoutCode);
    editor.putString(prefix + "solution1", spec.description);
  }

  private SharedPreferences getDailyChallengePrefs()
  {
    if (dailyChallengePrefs == null)
    {
      Log.i("FreeCell", "getDailyChallengeMap: creating preferences");
      // There is one key per day number, and its value is a DailyChallengeRecord string.
      dailyChallengePrefs = context.getSharedPreferences("DailyChallengeState", Context.MODE_PRIVATE);
    }

    return dailyChallengePrefs;
  }

  private void ensureBelvomexId(SharedPreferences.Editor editor)
  {
    if (belvomexId != 0)
      return;

    // The current time in milliseconds is used as the id and written through the caller's editor,
    // so it is saved only when that editor is applied.
    belvomexId = System.currentTimeMillis();
    editor.putLong("belvomexId", belvomexId);
  }

  private boolean isClientConnected(PlayServicesHelper helper)
  {
    // Reports need services enabled, a helper and a signed-in player; any failing check returns
    // false.
    if (!servicesEnabled || helper == null)
      return false;

    if (!helper.isSignedIn())
    {
      Log.i("FreeCell", "Google API Client is not connected");
      return false;
    }

    return true;
  }

  static GameSpec loadDailyDeal(Context context, int year, int index)
  {
    int resId;
    // Each listed year maps to its own raw resource; any other year logs an error and uses the
    // daily_2019 resource. The index selects a line in that resource.
    switch (year)
    {
      case 2020:
        resId = R.raw.daily_2020;
        break;
      case 2021:
        resId = R.raw.daily_2021;
        break;
      case 2022:
        resId = R.raw.daily_2022;
        break;
      default:
        Log.e("FreeCell", "loadDailyDeal: unknown year " + year);
        resId = R.raw.daily_2019;
    }

    long t = System.nanoTime();
    GameSpec spec = readDealAt(context, resId, index);
    Log.i("FreeCell", "loadWinningDeal for year=" + year + ", index=" + index + " took " + AppUtil.elapsedMillis(t) + "ms");
    return spec != null ? spec : GameSpec.DEFAULT_SPEC;
  }

  private static GameSpec readDealAt(Context context, int rawResourceId, int index)
  {
    try (InputStream inputStream = context.getResources().openRawResource(rawResourceId);
         BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream)))
    {
      String line;
      // One deal per line, counted from 0; the line at the given index is parsed.
      for (int i = 0; (line = bufferedReader.readLine()) != null; i++)
      {
        if (i == index)
          return GameSpec.parse(line);
      }
    }
    catch (IOException e)
    {
      Log.e("FreeCell", "Failed to open " + rawResourceId);
      e.printStackTrace();
    }

    // Null when the resource has no line at the index or cannot be read.
    return null;
  }

  private GameSpec popDeal(String saveId, List<GameSpec> list)
  {
    if (list.isEmpty())
      return null;

    SharedPreferences.Editor editor = prefs.edit();
    // The newest deal is removed and only the count is rewritten, so the removed slot's strings
    // stay until saveDeal reuses that index.
    GameSpec result = list.remove(list.size() - 1);
    editor.putInt(saveId + "_count", list.size());
    editor.apply();
    return result;
  }

  /**
   * Restores the current deal from the saved preferences.
   */
  private void restoreDeal()
  {
    // Reads the same keys that setDeal writes, then the deal loads its own saved state.
    int type = prefs.getInt("dealType", 0);
    GameSpec spec = readDeal("dealData_");
    Deal result = new Deal(type, spec);
    currentDeal = result;
    result.prefs = prefs;
    result.loadState();
  }

  void saveSolution(int gameNumber)
  {
    // A solution is dropped when its game number differs from the current deal's.
    if (currentDeal.gameNumber != gameNumber)
      return;

    SharedPreferences.Editor editor = prefs.edit();
    // Only the solution key is rewritten; the saved layout is unchanged.
    editor.putString("dealData_solution1", currentDeal.solution);
    editor.apply();
  }

  void saveSettings()
  {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("enableSound", soundEnabled);
    editor.putBoolean("leftHanded", leftHanded);
    editor.putBoolean("enableTimer", timerEnabled);
    editor.putBoolean("shadeBlockedCards", shadeBlockedCards);
    editor.putBoolean("enableAutoMove", autoMoveEnabled);
    editor.putBoolean("statusBar", statusBarShown);
    editor.putBoolean("toolBarAutohide", toolBarAutohide);
    editor.putBoolean("enableWinningAnimation", winningAnimationEnabled);
    editor.putInt("animationSpeed", animationSpeed);
    editor.apply();
  }

  boolean setDailyChallengeDay(long value)
  {
    // Returns false and writes nothing when the day is unchanged; returns true after storing a new
    // day.
    if (value == dailyChallengeDay)
      return false;

    dailyChallengeDay = value;
    SharedPreferences.Editor editor = prefs.edit();
    editor.putLong("dailyChallengeDay", dailyChallengeDay);
    editor.apply();
    return true;
  }

  void setGameNumber(int gameNumber)
  {
    this.gameNumber = gameNumber;
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt("gameNumber", this.gameNumber);
    editor.apply();
  }

  void setDeal(Deal deal)
  {
    SharedPreferences.Editor editor = prefs.edit();
    int type = deal.deckType;
    // The deal's deck type becomes the current dealType.
    dealType = type;
    currentDeal = deal;
    currentDeal.prefs = prefs;

    editor.putInt("dealType", type);
    // The initial piles are serialized with Deal.piecesToString, and the deal's own state is
    // written by saveState in the same apply, so all of it is persisted together.
    editor.putString("dealData_startPosition", Deal.piecesToString(currentDeal.initialPiles));
    editor.putString("dealData_solution1", currentDeal.solution);
    currentDeal.saveState(editor);
    editor.apply();
  }

  void addHints(int amount)
  {
    // The balance changes by amount and is persisted immediately.
    hintBalance += amount;
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt("hintBalance", hintBalance);
    editor.apply();
  }

  void addGeneratedDeal(GameSpec spec)
  {
    saveDeal("generatedDeals", generatedDeals, spec);
  }

  GameSpec nextBuiltinDeal()
  {
    return loadBuiltinDeal(R.raw.builtin, "usedDeals", usedDealIndexes);
  }

  /**
   * Records the playing time of a deal that has moves; if requested and the deal was never won, it is
   * counted as played and the winning streak ends.
   */
  void recordGameOver(boolean verbose)
  {
    // Deals without moves leave time and statistics untouched.
    if (currentDeal.numMoves == 0)
      return;

    SharedPreferences.Editor editor = prefs.edit();
    secondCount += currentDeal.seconds;
    editor.putInt("secondCount", secondCount);
    // When verbose and the deal was never won, it counts as a played deal without a win, and both
    // streak counters reset to 0.
    if (verbose && currentDeal.winCount == 0)
    {
      stats.dealCount++;
      stats.currentWinningStreak = 0;
      currentWinningStreak = 0;
      editor.putInt("currentWinningStreak", 0);
    }
    stats.save(editor);
    editor.apply();
  }

  /**
   * Records the statistics of a won game and reports them to the play services; should only be called
   * when the game has already been won.
   */
  void recordWin(PlayServicesHelper helper)
  {
    SharedPreferences.Editor editor = prefs.edit();
    secondCount += currentDeal.seconds;
    editor.putInt("secondCount", secondCount);
    stats.gameCount++;
    stats.gameWinCount++;
    // A winCount of 1 means this is the deal's first win; later wins of the same deal add only to
    // game counts, moves and time.
    if (currentDeal.winCount == 1)
    {
      stats.dealCount++;
      stats.dealWinCount++;
      stats.currentWinningStreak++;
      if (stats.currentWinningStreak > stats.longestWinningStreak)
        stats.longestWinningStreak = stats.currentWinningStreak;

      // A new longest streak is saved and sent to the streak leaderboard.
      currentWinningStreak++;
      editor.putInt("currentWinningStreak", currentWinningStreak);
      if (currentWinningStreak > longestWinningStreak)
      {
        longestWinningStreak = currentWinningStreak;
        editor.putInt("longestWinningStreak", longestWinningStreak);
        reportLeaderboardScore(helper, R.string.leaderboard_longest_winning_streak, longestWinningStreak);
      }
    }
    stats.totalMoves += currentDeal.numMoves;
    stats.totalTime += currentDeal.seconds;

    // Only type 2 deals update the day record, and the day count rises only when that day had no
    // earlier record.
    if (dealType == 2 && updateDailyChallengeState())
      editor.putInt("dailyChallengeDayCount", ++dailyChallengeDayCount);
    reportWinAchievements(helper);

    // upload the score to the Leaderboard
    if (currentDeal.score > stats.highStandardScore)
    {
      stats.highStandardScore = currentDeal.score;
      reportLeaderboardScore(helper, R.string.leaderboard_score, currentDeal.score);
    }
    // A bestMoves or bestTime of 0 means no best yet, so the first win always sets and reports it.
    if (stats.bestMoves == 0 || currentDeal.numMoves < stats.bestMoves)
    {
      stats.bestMoves = currentDeal.numMoves;
      reportLeaderboardScore(helper, R.string.leaderboard_fewest_moves, stats.bestMoves);
    }
    if (stats.bestTime == 0 || currentDeal.seconds < stats.bestTime)
    {
      stats.bestTime = currentDeal.seconds;
      reportLeaderboardScore(helper, R.string.leaderboard_best_time, stats.bestTime);
    }

    // Each add call returns the deal's rank in its top list; only a positive rank is saved for the
    // deal.
    currentDeal.top10ScoreRank = stats.addTopScore(currentDeal.score);
    if (currentDeal.top10ScoreRank > 0)
      editor.putInt("dealTop10ScoreRank", currentDeal.top10ScoreRank);
    currentDeal.top10TimeRank = stats.addTopTime(currentDeal.seconds);
    if (currentDeal.top10TimeRank > 0)
      editor.putInt("dealTop10TimeRank", currentDeal.top10TimeRank);
    currentDeal.top10MovesRank = stats.addTopMove(currentDeal.numMoves);
    if (currentDeal.top10MovesRank > 0)
      editor.putInt("dealTop10MovesRank", currentDeal.top10MovesRank);

    stats.save(editor);
    editor.apply();
  }

  void setAppBackground(int value)
  {
    appBackground = value;
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt("appBackground", appBackground);
    editor.apply();
  }

  void setCardBack(int value)
  {
    cardBack = value;
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt("cardBack", cardBack);
    editor.apply();
  }

  void setCardFace(int value)
  {
    cardFace = value;
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt("cardFace", cardFace);
    editor.apply();
  }

  int getBackgroundRes()
  {
    // Any index outside the table falls back to the green drawable.
    return appBackground >= 0 && appBackground < BACKGROUNDS.length
      ? BACKGROUNDS[appBackground]
      : R.drawable.background_green;
  }

  int getCardBackRes()
  {
    return cardBack >= 0 && cardBack < CARD_BACKS.length
      ? CARD_BACKS[cardBack]
      : R.drawable.back_gray;
  }

  DailyChallengeRecord getDailyChallengeState(long day)
  {
    String key = String.valueOf(day);
    SharedPreferences prefsByDay = getDailyChallengePrefs();
    String data = prefsByDay.getString(key, null);
    if (data == null)
      return null;

    DailyChallengeRecord record;
    try
    {
      // A stored string that fails to decode is treated like a missing record and returns null.
      record = new DailyChallengeRecord(data);
    }
    catch (Exception e)
    {
      Log.i("FreeCell", "getDailyChallengeState: exception decoding " + data);
      return null;
    }

    Log.i("FreeCell", "getDailyChallengeState(" + day + ") returns " + record.toString());
    return record;
  }

  int getGeneratedCount()
  {
    return generatedDeals.size();
  }

  GameStatistics getStats()
  {
    return stats;
  }

  void incrementInterstitialClicks()
  {
    interstitialClicks++;
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt("counterInterstitialClick", interstitialClicks);
    editor.apply();
  }

  GameSpec popGeneratedDeal()
  {
    return popDeal("generatedDeals", generatedDeals);
  }

  void resetStats()
  {
    SharedPreferences.Editor editor = prefs.edit();
    // Statistics and both streak counters are cleared through one editor and one apply.
    stats.reset(editor);
    currentWinningStreak = 0;
    longestWinningStreak = 0;
    editor.putInt("currentWinningStreak", 0);
    editor.putInt("longestWinningStreak", 0);
    editor.apply();
  }
}
