/*
 * Holds one FreeCell deal: an untouched starting layout, the live piles and the list of moves
 * played on them. The layout comes from a layout code, from a game number shuffled by a seeded
 * linear congruential generator, or from a random shuffle. applyMove and undoMove change the
 * piles, score and move count, then save to SharedPreferences; loadState replays saved moves onto
 * a fresh layout. A native solver is created once from the initial piles. solutionMoves holds a
 * solution counted from the deal start, so nextKnownMove can match it against the moves played to
 * give hints. prefs must be assigned before incrementHints, incrementSeconds, restart or
 * loadState, which use it unchecked.
 */
package com.belvomex.freecell;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Core game logic for one deal: piles, moves, scoring, persistence and native solver access.
 */
class Deal {

    static {
        // Runs once when the class is initialized, so the native solver methods below are bound
        // before any Deal is built.
        System.loadLibrary("freecell");
    }

    /**
     * Unseeded source used only by randomInt, and through it by randomDeal; it is separate from
     * the numbered-game generator below.
     */
    private static final Random random = new Random();
    /**
     * Static generator state shared by every dealPiles call; dealPiles resets it with setSeed
     * first, so a given game number always shuffles the same way.
     */
    private static int seed = 1;

    /**
     * The known solution from the deal start, parsed from solution; solveDeal appends to it.
     */
    final List<Move> initialMoves = new ArrayList<>();
    /**
     * Moves played, in order; undo pops from the end and saveMoves stores them as a move string.
     */
    final List<Move> moves = new ArrayList<>();

    /** Deck generation algorithm type. */
    final int deckType;

    /** Current pile state. Each pile manages its own face-up/face-down lists. */
    Pile[] piles;

    /** Original deal layout, used for restart (deep-copied on restart). */
    final Pile[] initialPiles;

    /**
     * Space-separated move tokens in the format read by parseMovesInto, or null when no solution
     * is known.
     */
    String solution;

    /**
     * Only applyMove, undoMove and the foundation-map setters check this for null before saving.
     */
    SharedPreferences prefs;

    /**
     * Latches true on the first win; loadState recomputes it from the piles, and only restart
     * clears it.
     */
    boolean won = false;
    boolean hintCanRepeat = false;
    /**
     * One entry per foundation, stored under dealFoundationMap1 to 4; restart zeroes all four.
     */
    final int[] foundationMap = {0, 0, 0, 0};

    int gameNumber = 0;
    int numMoves   = 0;
    int score      = 0;
    int seconds    = 0;
    private int undos = 0;
    int hints      = 0;
    int winCount   = 0;

    /**
     * Solver result codes:
     * 0=none, 1=solved, 3=incomplete, 4=impossible.
     */
    int solutionResult = 0;
    /**
     * Result of the last solve from the current position; applyMove resets it to 0 because the
     * position has changed.
     */
    int solveResult    = 0;
    private boolean solverCreated = false;

    /** Solver's solution starting from deal start (includes initialMoves), not just current position. */
    private List<Move> solutionMoves;

    /** Top-10 ranks achieved on this deal, 0 = not ranked. */
    int top10ScoreRank = 0;
    int top10TimeRank  = 0;
    int top10MovesRank = 0;

    /**
     * The spec's description becomes the solution string, so it must be in move-token format.
     */
    Deal(int deckType, GameSpec spec) {
        this(deckType, parseDeal(spec.layoutCode), spec.description, null);
    }

    /**
     * Numbered games always use deck type 1.
     */
    Deal(int gameNum, String description) {
        this(1, dealPiles(gameNum), description, null);
        gameNumber = gameNum;
    }

    /**
     * When piles is null, play starts on a deep copy, so moves never alter initialPiles and
     * restart can copy it again. A non-null solution marks the deal as solved (1) before any
     * solver runs.
     */
    private Deal(int deckType, Pile[] initialPiles, String solution, Pile[] piles) {
        this.deckType = deckType;
        this.initialPiles = initialPiles;
        this.piles    = piles == null ? copyPiles(initialPiles) : piles;
        this.solution = solution;
        parseMovesInto(solution, initialMoves);
        if (this.solution != null) solutionResult = 1;
        resetSolutionMoves();
    }

    /** Copy constructor. If restarting, the piles start again from the initial layout. */
    Deal(Deal toCopy, boolean restart) {
        // A restart passes null so the copy starts from the initial layout; otherwise the current
        // piles are deep-copied.
        this(toCopy.deckType, toCopy.initialPiles, toCopy.solution,
             restart ? null : copyPiles(toCopy.piles));

        // The solver was built from the same initialPiles, so the copy skips creating it again.
        solverCreated = toCopy.solverCreated;

        if (restart) {
            numMoves = 0;
        } else {
            // Copy remaining solution moves beyond current position
            if (toCopy.nextKnownMove() != null) {
                solutionMoves = new ArrayList<>(toCopy.solutionMoves);
                solutionMoves.subList(0, toCopy.moves.size()).clear();
            } else {
                solutionMoves = null;
            }
            // The move count carries over even though the copy's moves list starts empty.
            numMoves = toCopy.numMoves;
            System.arraycopy(toCopy.foundationMap, 0, foundationMap, 0, 4);
        }
    }

    // --- Move Validation ---

    private boolean isNextRank(Pile[] piles, Card card) {
        // Foundations hold one suit in ascending order, so their size is the top rank. With three
        // clubs there, only the four of clubs qualifies.
        return card.rank == foundationSize(piles, card.suit) + 1;
    }

    /** True if it's safe to auto-move this card to the foundation. */
    private boolean isSafe(Pile[] piles, Card card) {
        // Aces and twos always pass. Higher cards need both suits from getBuildCard1Suit and
        // getBuildCard2Suit at rank-2 or more, and the getPairSuit suit at rank-3 or more.
        // Example: a 5 passes when those two suits hold at least 3 cards each and the pair suit
        // holds at least 2.
        if (card.rank <= 2) return true;
        return foundationSize(piles, card.getBuildCard1Suit()) >= card.rank - 2 &&
               foundationSize(piles, card.getBuildCard2Suit()) >= card.rank - 2 &&
               foundationSize(piles, card.getPairSuit()) >= card.rank - 3;
    }

    // --- Serialization ---

    /** Serializes moves as space-separated tokens: source and destination pile chars, plus "-count" for more than one card. */
    private static String movesToString(List<Move> moves) {
        StringBuilder sb = new StringBuilder();
        for (Move move : moves) {
            sb.append(Pile.pileToString(move.from));
            sb.append(Pile.pileToString(move.to));
            // The count is written only above 1, matching the default of 1 in parseMovesInto;
            // every token, the last included, ends with a space.
            if (move.count > 1) {
                sb.append("-").append(move.count);
            }
            sb.append(" ");
        }
        return sb.toString();
    }

    /** Apply a move directly to piles (no score/history logic). */
    private void applyMoveToPiles(Move move) {
        Pile p1 = piles[move.from];
        Pile p2 = piles[move.to];
        // The source must hold at least move.count face-up cards. The subList is a view, so addAll
        // has to run before clear: the clear removes the moved cards from the source, and their
        // order is kept.
        List<Card> cards = p1.up.subList(p1.up.size() - move.count, p1.up.size());
        p2.up.addAll(cards);
        cards.clear();
        // Only a tableau source gets update() after losing cards.
        if (Pile.isTableau(move.from)) p1.update();
        // loadState's replay also bumps this, but loadState then overwrites it with the saved
        // count.
        numMoves++;
    }

    /** Encodes the deal in dealing order, three digits per card: two-digit rank, then suit where 1=♣ 2=♦ 3=♥ 4=♠. */
    static String piecesToString(Pile[] piles) {
        // n is the row and i counts the cards taken. Each row takes card n of every tableau, from
        // the face-down list if n falls inside it and from the face-up list otherwise. This
        // rebuilds deal order only while every tableau still holds exactly the cards dealt to it.
        List<Card> cards = new ArrayList<>();
        for (int i = 0, n = 0; i < 52; ++n)
            for (int pile : Pile.tableaus)
                if (i++ < 52)
                    cards.add(n < piles[pile].down.size() ?
                        piles[pile].down.get(n) : piles[pile].up.get(n - piles[pile].down.size()));
        StringBuilder sb = new StringBuilder();
        for (Card card : cards) {
            int suit = card.suit;
            // Swapping internal suits 2 and 3 gives the digits in the comment above: spades,
            // internally 2, becomes 3+1 = 4, so the eight of spades is written 084.
            if (suit == 3) suit = 2;
            else if (suit == 2) suit = 3;
            sb.append(String.format(Locale.US, "%02d%d", card.rank, suit + 1));
        }
        return sb.toString();
    }

    // --- RNG ---

    private static int nextRandom() {
        // Linear congruential generator
        return (seed = seed * 214013 + 2531011) >> 16 & 0x7fff;
    }

    static int randomInt(int max) {
        // Returns 0 to max-1; max must be positive.
        return random.nextInt(max);
    }

    private static void setSeed(int s) {
        seed = s;
    }

    // --- State Management ---

    private void resetSolutionMoves() {
        // A copy, so clearing or refilling solutionMoves in findSolution never touches
        // initialMoves.
        this.solutionMoves = new ArrayList<>(initialMoves);
    }

    private void resetScore() {
        score = 0;
    }

    // --- Native Solver JNI ---

    @Keep
    private native int createSolver(Pile[] piles);

    /**
     * Both solve methods return move tokens for parseMovesInto, or the words that resultCode maps
     * to 3 and 4.
     */
    @Keep
    private static native String solvePosition(Pile[] piles, int foundationsIdx, int TTableLength);

    @Keep
    private static native String solveMinimal(Pile[] piles, int foundationsIdx, int TTableLength);

    @Keep
    private native boolean isSolvable(Pile[] piles, int foundationsIdx, int freeCellsIdx, int maxTime);

    // --- Parsing ---

    /** Parses space-separated move tokens, appending to dest. */
    private static void parseMovesInto(String solution, List<Move> dest) {
        // A null or empty string leaves dest unchanged.
        if (solution == null || solution.length() == 0) return;
        String[] tokens = solution.split(" ");
        for (String str : tokens) {
            // Skips the empty tokens that repeated spaces produce.
            if (str.equals("")) continue;
            // "21-4" moves 4 cards from pile char 2 to pile char 1; a single card has no count.
            int from = Pile.pileFromChar(str.charAt(0));
            int to = Pile.pileFromChar(str.charAt(1));
            // A token naming the stock stops parsing; tokens already added stay in dest.
            if (from == Pile.STOCK || to == Pile.STOCK) {
                Log.e("FreeCell", "Deal.stringToMoves ERROR: invalid move " + str);
                return;
            }
            // Any token longer than two characters is read as having the dash at index 2, so a
            // count of 12 is parsed from "12".
            int count = (str.length() > 2) ? Integer.parseInt(str.substring(3)) : 1;
            dest.add(new Move(from, to, count));
        }
    }

    /**
     * Parses a layout code into piles.
     * Supports two formats:
     * <ul>
     *   <li>156 or more chars: 52 triples of two-digit rank + suit digit</li>
     *   <li>104 or more chars: 52 pairs of suit letter + rank character</li>
     * </ul>
     */
    private static Pile[] parseDeal(String s) {
        // The long format is tested first, so a string of 156 or more characters is never read as
        // letters; characters past 104 or 156 are ignored.
        if (s.length() >= 156) return parseDealLong(s);
        if (s.length() < 104) return null;
        List<Card> cards = new ArrayList<>();
        boolean[] foundCard = new boolean[52];

        for (int i = 0; i < 52; ++i) {
            int suit, rank;
            // Pair i sits at characters 2i and 2i+1, suit first: "HT" is suit 3, rank 10.
            if ((suit = suitFromChar(s.charAt(i * 2))) == -1) {
                Log.e("FreeCell", "Deal.stringToPosition ERROR: invalid suit " + s.charAt(i * 2) + " at index " + i + ", s=" + s);
                return null;
            }
            if ((rank = rankFromChar(s.charAt(i * 2 + 1))) == -1) {
                Log.e("FreeCell", "Deal.stringToPosition ERROR: invalid rank at index " + i);
                return null;
            }
            // Each card maps to a slot from 0 to 51 (ten of hearts: 3*13+9 = 48). Rejecting
            // repeats ensures the 52 accepted cards form a full deck.
            if (foundCard[suit * 13 + rank - 1]) {
                Log.e("FreeCell", "Deal.stringToPosition ERROR: duplicate card at index " + i);
                return null;
            }
            foundCard[suit * 13 + rank - 1] = true;
            cards.add(new Card(suit, rank));
        }
        return buildPiles(cards);
    }

    /** Parses 52 triples of two-digit rank (1-13) followed by a suit digit (1-4). */
    private static Pile[] parseDealLong(String s) {
        if (s.length() < 156) return null;
        List<Card> cards = new ArrayList<>();
        boolean[] foundCard = new boolean[52];

        for (int i = 0; i < 52; ++i) {
            // For a digit character, XOR with '0' gives its numeric value, so suit digits 1 to 4
            // become 0 to 3.
            int suit = (s.charAt(i * 3 + 2) ^ '0') - 1;
            if (suit < 0 || suit > 3) return null;
            // Reverses the swap in piecesToString, so its output parses back to the same suits:
            // digit 4 becomes 3, then spades (2).
            if (suit == 3) suit = 2;
            else if (suit == 2) suit = 3;
            // "133" gives rank 13 with suit digit 3, which is index 2 and swaps to 3 (hearts): the
            // king of hearts.
            int rank = (s.charAt(i * 3) ^ '0') * 10 + (s.charAt(i * 3 + 1) ^ '0');
            if (rank < 1 || rank > 13) return null;
            // Unlike the letter format, this one returns null without logging.
            if (foundCard[suit * 13 + rank - 1]) return null;
            foundCard[suit * 13 + rank - 1] = true;
            cards.add(new Card(suit, rank));
        }
        return buildPiles(cards);
    }

    private int countMoves(List<Move> moves) {
        return moves != null ? moves.size() : 0;
    }

    // --- Solver ---

    private List<Move> solve() {
        // Solves from the current piles, so the moves returned start at the current position; only
        // code 1 returns moves, and 3 or 4 return null but leave the code in solveResult.
        ensureSolver();
        long start = System.nanoTime();
        String str = Deal.solvePosition(piles, 4, 1_000_000);
        solveResult = resultCode(str);
        Log.i("FreeCell", "Solver.solvePosition() in " + AppUtil.elapsedMillis(start) + "ms, result=" + solveResult);
        if (solveResult == 1) {
            return parseMoves(str);
        }
        return null;
    }

    private static List<Move> parseMoves(String s) {
        List<Move> out = new ArrayList<>();
        parseMovesInto(s, out);
        return out;
    }

    private boolean canFinishAutomatically() {
        // Works on a deep copy, so the real piles are untouched. n counts cards already on the
        // foundations.
        Pile[] piles = copyPiles(this.piles);
        int n = 0;
        for (int foundation : Pile.foundations)
            n += piles[foundation].up.size();
        // Each pass moves every top card of a tableau or free cell that is next in rank and safe.
        // A pass that moves nothing returns false, and reaching 52 returns true. A card exposed by
        // a move is only looked at in the next pass.
        while (n < 52) {
            int n2 = n;
            for (int idx = 0; idx <= Pile.LAST; ++idx) {
                if (Pile.isTableau(idx) || Pile.isFreeCell(idx)) {
                    Pile pile = piles[idx];
                    if (pile.up.isEmpty()) continue;
                    Card card = pile.up.get(pile.up.size() - 1);
                    if (isNextRank(piles, card) && isSafe(piles, card)) {
                        // card.foundation() is the foundation pile for the card's suit.
                        piles[card.foundation()].up.add(card);
                        pile.up.remove(pile.up.size() - 1);
                        if (Pile.isTableau(idx)) pile.update();
                        ++n2;
                    }
                }
            }
            if (n2 == n) return false;
            n = n2;
        }
        return true;
    }

    private static Pile[] copyPiles(Pile[] toCopy) {
        // Each Pile goes through its copy constructor, so the two arrays never share a Pile
        // object.
        Pile[] out = new Pile[toCopy.length];
        for (int i = 0; i < toCopy.length; i++)
            out[i] = new Pile(toCopy[i]);
        return out;
    }

    /** Distributes cards into 17 piles following FreeCell deal order. */
    private static Pile[] buildPiles(List<Card> cards) {
        // Pile 0 gets no cards. Cards go to piles 1 to 8 in turn, so card k lands on pile k%8+1:
        // the ninth card is the second card of pile 1. Of 52 cards, piles 1-4 get seven and piles
        // 5-8 get six.
        Pile[] piles = new Pile[17];
        for (int j = 0; j < 17; ++j)
            piles[j] = new Pile();
        int i = 1;
        for (Card card : cards) {
            piles[i].addDown(card);
            if (i < 8) ++i;
            else i = 1;
        }
        for (int j : Pile.tableaus)
            piles[j].update();
        return piles;
    }

    private void ensureSolver() {
        // The solver is built once per Deal (copies share the flag), and always from initialPiles,
        // never the current piles.
        if (this.solverCreated) return;
        long start = System.nanoTime();
        createSolver(this.initialPiles);
        Log.i("FreeCell", "Created solver in " + AppUtil.elapsedMillis(start) + "ms");
        this.solverCreated = true;
    }

    /** Deals the numbered game by shuffling with the seeded linear congruential generator. */
    private static Pile[] dealPiles(int gameNumber) {
        int ca;
        int cardCount     = 52;
        int[] tempCards   = new int[cardCount];
        int[] foundCards  = new int[cardCount];
        for (ca = 0; ca < cardCount; ++ca) tempCards[ca] = ca;
        // Reseeding here makes the shuffle depend only on gameNumber.
        setSeed(gameNumber);
        for (ca = 0; ca < 52; ++ca) {
            // Picks one of the cards still left, records it, then moves the last remaining card
            // into its slot and shrinks the range, so no card is drawn twice.
            int randInt = nextRandom() % cardCount;
            foundCards[ca] = tempCards[randInt];
            --cardCount;
            tempCards[randInt] = tempCards[cardCount];
        }
        Pile[] piles = new Pile[17];
        for (int i = 0; i < 17; ++i)
            piles[i] = new Pile();
        // Pile ca+1 takes cards ca, ca+8, ca+16 and so on. The index check stops at 52, so piles
        // 1-4 get seven cards and piles 5-8 get six (pile 5's seventh would be index 52).
        for (ca = 0; ca < 8; ++ca) {
            Pile pile = piles[ca + 1];
            for (int cd = 0; cd < 7; ++cd) {
                int index = cd * 8 + ca;
                if (index >= 52) break;
                // Card number c has suit c%4 and rank c/4+1: 17 is suit 1, rank 5. Suits 2 and 3
                // are swapped as in piecesToString.
                int suit = foundCards[index] % 4;
                if (suit == 3) suit = 2;
                else if (suit == 2) suit = 3;
                int rank = (foundCards[index] / 4) + 1;
                pile.addDown(new Card(suit, rank));
            }
            pile.update();
        }
        return piles;
    }

    private static Pile[] randomDeal() {
        List<Card> cards = Card.getAll();
        // Swaps position i with a random position from i onward, a Fisher-Yates shuffle, so every
        // order is equally likely given the Random source.
        for (int i = 0; i < cards.size() - 1; ++i) {
            int r = randomInt(cards.size() - i) + i;
            if (r == i) continue;
            Card swap = cards.get(i);
            cards.set(i, cards.get(r));
            cards.set(r, swap);
        }
        return buildPiles(cards);
    }

    static GameSpec generateSolvableDeal() {
        Pile[] piles = randomDeal();
        // Calls the static solver on the fresh layout without ensureSolver. On success the
        // solution string becomes the GameSpec description, which the GameSpec constructor later
        // parses as the solution; any other result returns null.
        String solution = Deal.solveMinimal(piles, 4, 600_000);
        int result = resultCode(solution);
        if (result == 1) {
            return new GameSpec(piecesToString(piles), solution);
        }
        return null;
    }

    private int foundationSize(Pile[] piles, int suit) {
        // Foundation piles are indexed from FOUNDATION1C by suit index.
        return piles[Pile.FOUNDATION1C + suit].up.size();
    }

    private int moveScore(Move move) {
        // 10 points for each move onto a foundation; undoMove subtracts the same amount.
        return Pile.isFoundation(move.to) ? 10 : 0;
    }

    // --- Parsing Helpers ---

    private static int rankFromChar(char rank) {
        // Aces are written '1'. Any character other than 1-9, T, J, Q or K, '0' included, gives
        // -1.
        switch (rank) {
            case 'T': return 10;
            case 'J': return 11;
            case 'Q': return 12;
            case 'K': return 13;
            default:
                if (rank >= '1' && rank <= '9') return rank - '0';
                return -1;
        }
    }

    /** Maps a suit letter to its suit index, or -1 if invalid. */
    private static int suitFromChar(char suit) {
        // These indices match the internal suit order that piecesToString and parseDealLong swap
        // to and from.
        switch (suit) {
            case 'C': return 0;
            case 'D': return 1;
            case 'S': return 2;
            case 'H': return 3;
            default:  return -1;
        }
    }

    private static int resultCode(String s) {
        // Anything other than these two words, a move list included, counts as solved.
        if (s.equals("incomplete"))  return 3;
        if (s.equals("impossible"))  return 4;
        return 1;  // solved
    }

    // --- Public API ---

    void incrementHints() {
        // Sets hintCanRepeat until the next applyMove, undoMove or restart clears it.
        SharedPreferences.Editor edit = prefs.edit();
        ++hints;
        hintCanRepeat = true;
        edit.putInt("dealHints", hints);
        edit.putBoolean("hintCanRepeat", hintCanRepeat);
        edit.apply();
    }

    void incrementSeconds() {
        SharedPreferences.Editor edit = prefs.edit();
        // Saved on every call; applyMove's time bonus divides by this count.
        ++seconds;
        edit.putInt("dealSeconds", seconds);
        edit.apply();
    }

    boolean isWon() {
        // Won once each foundation holds all 13 cards.
        for (int i = 0; i < 4; ++i) {
            if (piles[Pile.foundations[i]].up.size() != 13) return false;
        }
        return true;
    }

    boolean isImpossible() {
        return solutionResult == 4;
    }

    /** True if won without hints and in no more moves than the known solution. */
    boolean isPerfectWin() {
        // With no known solution, initialMoves is empty and any win takes at least 52 moves, so
        // such a deal never counts as perfect.
        return isWon() && this.hints == 0 && this.moves.size() <= initialMoves.size();
    }

    boolean checkSolvable(Move ignored) {
        // A won board returns false without starting the solver.
        if (isWon()) return false;
        ensureSolver();
        long start = System.nanoTime();
        boolean solvable = isSolvable(this.piles, 4, 0, 1_000_000);
        Log.i("FreeCell", "Solver.isSolvable() in " + AppUtil.elapsedMillis(start) + "ms, result=" + solvable);
        return solvable;
    }

    void applyMove(Move move) {
        this.hintCanRepeat = false;
        // The piles change before isWon runs, so the win check sees the new position; the score is
        // clamped at 0.
        applyMoveToPiles(move);
        moves.add(move);
        score = Math.max(0, score + moveScore(move));
        // Since won stays true after undoMove, the time bonus is only added once until restart or
        // loadState resets won. Integer division: 300 seconds adds 3333, and zero seconds adds
        // nothing.
        if (!won && isWon()) {
            won = true;
            ++winCount;
            // Time bonus: faster completion = higher score
            // 1,000,000 / seconds gives: 24-min win ~694 points, 1-hour win ~277, 12-hour win ~23
            if (seconds > 0) score += 1_000_000 / seconds;
        }
        solveResult = 0;
        // Without prefs, the move lives only in memory.
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("dealScore", score);
            edit.putInt("dealNumMoves", numMoves);
            edit.putInt("dealWinCount", winCount);
            edit.putBoolean("hintCanRepeat", hintCanRepeat);
            saveMoves(edit);
            edit.apply();
        }
    }

    void clearFoundationMap(int index) {
        // Every change rewrites all four foundation-map entries.
        foundationMap[index] = 0;
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            saveFoundationMap(edit);
            edit.apply();
        }
    }

    void setFoundationMap(int index, int sourcePile) {
        foundationMap[index] = sourcePile;
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            saveFoundationMap(edit);
            edit.apply();
        }
    }

    void restart() {
        // Clears per-attempt state but keeps gameNumber, winCount, the solution and the solver.
        // solveResult goes back to the deal-level solutionResult.
        this.piles    = copyPiles(this.initialPiles);
        this.resetSolutionMoves();
        this.solveResult = solutionResult;
        this.moves.clear();
        this.numMoves = 0;
        this.seconds = 0;
        this.undos = 0;
        this.hints = 0;
        this.won = false;
        this.top10ScoreRank = 0;
        this.top10TimeRank = 0;
        this.top10MovesRank = 0;
        this.hintCanRepeat = false;
        Arrays.fill(this.foundationMap, 0);
        this.resetScore();
        SharedPreferences.Editor editor = prefs.edit();
        saveState(editor);
        editor.apply();
    }

    /** Loads game state from SharedPreferences. */
    void loadState() {
        // Saved moves are appended to moves and replayed on the piles, so this must run on a fresh
        // layout with no moves yet.
        parseMovesInto(prefs.getString("dealMoves", ""), this.moves);
        for (Move move : moves) {
            applyMoveToPiles(move);
        }
        this.gameNumber        = prefs.getInt("dealGameNumber", 0);
        this.score             = prefs.getInt("dealScore", 0);
        this.numMoves          = prefs.getInt("dealNumMoves", 0);
        this.seconds           = prefs.getInt("dealSeconds", 0);
        this.undos             = prefs.getInt("dealUndos", 0);
        this.hints             = prefs.getInt("dealHints", 0);
        this.top10ScoreRank    = prefs.getInt("dealTop10ScoreRank", 0);
        this.top10TimeRank     = prefs.getInt("dealTop10TimeRank", 0);
        this.top10MovesRank    = prefs.getInt("dealTop10MovesRank", 0);
        this.foundationMap[0]  = prefs.getInt("dealFoundationMap1", 0);
        this.foundationMap[1]  = prefs.getInt("dealFoundationMap2", 0);
        this.foundationMap[2]  = prefs.getInt("dealFoundationMap3", 0);
        this.foundationMap[3]  = prefs.getInt("dealFoundationMap4", 0);
        this.solutionResult    = prefs.getInt("solutionResult", 0);
        this.winCount          = prefs.getInt("dealWinCount", 0);
        this.hintCanRepeat     = prefs.getBoolean("hintCanRepeat", false);
        // Validation
        if (gameNumber < 0)  gameNumber = 1;
        // won comes from the replayed piles rather than from a saved flag; numMoves is capped at
        // 999.
        this.won = isWon();
        if (numMoves > 999)  numMoves = 999;
    }

    /** Solves the initial deal with the native solver (blocking). */
    void solveDeal() {
        ensureSolver();
        long start = System.nanoTime();
        // Solves the initial layout rather than the current piles, so the result counts from the
        // deal start.
        final String str = Deal.solveMinimal(this.initialPiles, 4, 1_000_000);
        long elapsed = AppUtil.elapsedMillis(start);
        solutionResult = resultCode(str);
        if (solutionResult == 1) {
            solution = str;
            // This appends, so initialMoves holds just the new solution only if it was empty
            // before.
            parseMovesInto(solution, initialMoves);
        }
        Log.i("FreeCell", "Solved deal #" + gameNumber + " in " + elapsed + "ms, result=" + solutionResult);
        // Hints then follow the new solution from the deal start.
        resetSolutionMoves();
    }

    // --- Solver Hint System ---

    int solutionLength() {
        // Counted from the deal start, so it includes moves already played when findSolution
        // filled the list.
        return countMoves(this.solutionMoves);
    }

    /** Undoes the last move. Returns the undone move, or null if no moves to undo. */
    Move undoMove(boolean unlimited) {
        if (this.moves.isEmpty()) return null;
        Move move = this.moves.remove(this.moves.size() - 1);
        Pile p1 = piles[move.from];
        Pile p2 = piles[move.to];
        // Reverses applyMoveToPiles by taking the top move.count cards of the destination back
        // onto the source, keeping their order.
        List<Card> cards = p2.up.subList(p2.up.size() - move.count, p2.up.size());
        p1.up.addAll(cards);
        cards.clear();
        if (Pile.isTableau(move.from)) p1.update();
        --numMoves;
        ++undos;
        score = Math.max(0, score - moveScore(move));
        // An unlimited undo drops any solver-found line and returns to the deal's known solution.
        // Otherwise solutionMoves is kept, and since moves is still a prefix, nextKnownMove keeps
        // working.
        if (unlimited) {
            this.resetSolutionMoves();
            this.solveResult = 0;
        }
        if (this.prefs != null) {
            this.hintCanRepeat = false;
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putInt("dealScore", score);
            editor.putInt("dealNumMoves", numMoves);
            editor.putInt("dealUndos", undos);
            editor.putBoolean("hintCanRepeat", this.hintCanRepeat);
            saveMoves(editor);
            editor.apply();
        }
        return move;
    }

    int getInitialMoveCount() {
        // Zero when no solution is known.
        return countMoves(this.initialMoves);
    }

    /** True if the board can be automatically finished (all cards can go to foundation). */
    boolean canAutoFinish() {
        // A won board reports false even though every card is already home.
        if (this.won) return false;
        return canFinishAutomatically();
    }

    /**
     * Checks a single card only. An empty foundation takes any ace without checking which suit it
     * belongs to; otherwise the card must be the same suit and one rank higher. A free cell must
     * be empty. An empty tableau takes any card, and a non-empty one defers to isBuildCard.
     */
    boolean canPlaceOn(Card card, int pileIdx) {
        Pile pile = piles[pileIdx];
        if (Pile.isFoundation(pileIdx)) {
            if (pile.up.isEmpty()) return (card.rank == 1);
            Card topCard = pile.up.get(pile.up.size() - 1);
            return (card.suit == topCard.suit && card.rank == topCard.rank + 1);
        }
        if (Pile.isFreeCell(pileIdx)) return pile.up.isEmpty();
        if (Pile.isTableau(pileIdx)) {
            if (pile.up.isEmpty()) return true;
            Card topCard = pile.up.get(pile.up.size() - 1);
            return card.isBuildCard(topCard);
        }
        return false;
    }

    /** Saves all game state to SharedPreferences. */
    void saveState(SharedPreferences.Editor editor) {
        // Only queues the values; the caller must call apply or commit on the editor.
        editor.putInt("dealGameNumber", gameNumber);
        editor.putInt("dealScore", score);
        editor.putInt("dealNumMoves", numMoves);
        editor.putInt("dealSeconds", seconds);
        editor.putInt("dealUndos", undos);
        editor.putInt("dealHints", hints);
        editor.putInt("solutionResult", solutionResult);
        editor.putInt("dealTop10ScoreRank", top10ScoreRank);
        editor.putInt("dealTop10TimeRank", top10TimeRank);
        editor.putInt("dealTop10MovesRank", top10MovesRank);
        editor.putInt("dealWinCount", winCount);
        editor.putBoolean("hintCanRepeat", hintCanRepeat);
        saveFoundationMap(editor);
        saveMoves(editor);
    }

    private void saveFoundationMap(SharedPreferences.Editor editor) {
        editor.putInt("dealFoundationMap1", foundationMap[0]);
        editor.putInt("dealFoundationMap2", foundationMap[1]);
        editor.putInt("dealFoundationMap3", foundationMap[2]);
        editor.putInt("dealFoundationMap4", foundationMap[3]);
    }

    private void saveMoves(SharedPreferences.Editor editor) {
        // Stored in the same token format that loadState parses back.
        editor.putString("dealMoves", movesToString(this.moves));
    }

    /** Hint for the next move along the known solution, or null if no solution available. */
    Move nextKnownMove() {
        // solutionMoves must hold moves as its prefix, and the hint is the entry just after it.
        // Example: five matching moves on a 30-move solution return entry 5. Any mismatch, or a
        // fully played solution, gives null.
        if (solutionMoves == null || solutionMoves.size() < moves.size()) return null;
        int i = 0;
        for (Move move : moves) {
            if (!move.equals(solutionMoves.get(i))) return null;
            i++;
        }
        if (i >= solutionMoves.size()) return null;
        return solutionMoves.get(i);
    }

    /** Auto-play hint: a safe move to a foundation, following the known solution when there is one. */
    Move hintMove() {
        if (isWon()) return null;
        if (isImpossible()) return null;
        Move nextKnownMove = nextKnownMove();
        // With a known next move, this returns it only if it goes to a foundation and the top card
        // of its source is safe. Otherwise it returns null without scanning the board.
        if (nextKnownMove != null) {
            if (Pile.isFoundation(nextKnownMove.to)) {
                Pile pile = piles[nextKnownMove.from];
                Card card = pile.up.get(pile.up.size() - 1);
                if (isSafe(piles, card)) return nextKnownMove;
            }
            return null;
        }
        // With no known solution, this scans tableaus and free cells in index order and returns a
        // one-card foundation move for the first top card that is next in rank and safe.
        for (int idx = 0; idx <= Pile.LAST; ++idx) {
            if (Pile.isTableau(idx) || Pile.isFreeCell(idx)) {
                Pile pile = piles[idx];
                if (!pile.up.isEmpty()) {
                    Card card = pile.up.get(pile.up.size() - 1);
                    if (isNextRank(piles, card) && isSafe(piles, card)) {
                        return new Move(idx, card.foundation(), 1);
                    }
                }
            }
        }
        return null;
    }

    /** Solver-based hint: uses the known solution if available, otherwise solves from the current position. */
    Move findSolution() {
        if (isWon()) return null;
        if (isImpossible()) return null;
        // When the whole deal is already known to be incomplete (3) and nothing has been played,
        // it skips the solver.
        if (moves.isEmpty() && solutionResult == 3) { solveResult = 3; return null; }
        Move knownMove = nextKnownMove();
        if (knownMove != null) return knownMove;
        List<Move> moveList = solve();
        if (moveList == null || moveList.isEmpty()) return null;
        if (solutionMoves == null) {
            solutionMoves = new ArrayList<>();
        } else {
            solutionMoves.clear();
        }
        // Stores played moves followed by the solver's moves, so the list still counts from the
        // deal start and nextKnownMove can match the moves played against it.
        solutionMoves.addAll(moves);
        solutionMoves.addAll(moveList);
        // moveList is non-empty here, so its first move is the hint from the current position.
        return moveList.get(0);
    }

    /** Known solution's next move (no solver call). */
    Move knownHint() {
        // Never calls the solver, so it returns quickly.
        if (isWon()) return null;
        if (isImpossible()) return null;
        return nextKnownMove();
    }

    Pile getPile(int idx) {
        // Returns the live pile, not a copy; changes to it change the game state.
        return piles[idx];
    }

}
