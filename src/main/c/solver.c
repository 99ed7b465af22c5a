/*
 * Deal's native solver calls, over Freecell Solver (libfreecell-solver). The position is read from
 * the Pile[] (1-8 tableaus, down then up cards; 9-12 foundations C D S H; 13-16 free cells) and
 * the solution is written as the app's move tokens: source and target pile chars, then "-count"
 * when more than one card moves. A search that runs out of iterations answers "incomplete", one
 * that proves the position lost answers "impossible".
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <freecell-solver/fcs_user.h>
#include <freecell-solver/fcs_cl.h>

static jfieldID upField, downField, suitField, rankField;
static jmethodID sizeMethod, getMethod;

/* Looks up the fields and methods that every call reads the piles with. */
static int init_ids(JNIEnv *env)
{
    if (getMethod) return 1;
    jclass pile = (*env)->FindClass(env, "com/belvomex/freecell/Pile");
    jclass card = (*env)->FindClass(env, "com/belvomex/freecell/Card");
    jclass list = (*env)->FindClass(env, "java/util/List");
    if (!pile || !card || !list) return 0;
    upField = (*env)->GetFieldID(env, pile, "up", "Ljava/util/List;");
    downField = (*env)->GetFieldID(env, pile, "down", "Ljava/util/List;");
    suitField = (*env)->GetFieldID(env, card, "suit", "I");
    rankField = (*env)->GetFieldID(env, card, "rank", "I");
    sizeMethod = (*env)->GetMethodID(env, list, "size", "()I");
    getMethod = (*env)->GetMethodID(env, list, "get", "(I)Ljava/lang/Object;");
    return getMethod != NULL;
}

static const char RANKS[] = "A23456789TJQK";
static const char SUITS[] = "CDSH"; /* the app's suit order */
static const char SOLVER_FOUNDATIONS[] = "HCDS"; /* fc-solve's foundation order */

/* Appends the cards of one list, each as rank and suit and a trailing space. */
static void append_cards(JNIEnv *env, jobject pile, jfieldID field, char *out)
{
    jobject list = (*env)->GetObjectField(env, pile, field);
    int n = (*env)->CallIntMethod(env, list, sizeMethod);
    for (int i = 0; i < n; i++) {
        jobject card = (*env)->CallObjectMethod(env, list, getMethod, i);
        int suit = (*env)->GetIntField(env, card, suitField);
        int rank = (*env)->GetIntField(env, card, rankField);
        size_t len = strlen(out);
        out[len] = RANKS[rank - 1];
        out[len + 1] = SUITS[suit];
        out[len + 2] = ' ';
        out[len + 3] = 0;
        (*env)->DeleteLocalRef(env, card);
    }
    (*env)->DeleteLocalRef(env, list);
}

static int pile_size(JNIEnv *env, jobject pile)
{
    jobject list = (*env)->GetObjectField(env, pile, upField);
    int n = (*env)->CallIntMethod(env, list, sizeMethod);
    (*env)->DeleteLocalRef(env, list);
    return n;
}

/* Writes the position in fc-solve's board format. */
static void board_string(JNIEnv *env, jobjectArray piles, char *out)
{
    strcpy(out, "Foundations:");
    for (int f = 0; f < 4; f++) {
        int suit = strchr(SUITS, SOLVER_FOUNDATIONS[f]) - SUITS;
        jobject pile = (*env)->GetObjectArrayElement(env, piles, 9 + suit);
        int n = pile_size(env, pile);
        sprintf(out + strlen(out), " %c-%c", SOLVER_FOUNDATIONS[f], n ? RANKS[n - 1] : '0');
        (*env)->DeleteLocalRef(env, pile);
    }
    strcat(out, "\nFreecells:");
    for (int c = 0; c < 4; c++) {
        jobject pile = (*env)->GetObjectArrayElement(env, piles, 13 + c);
        strcat(out, " ");
        if (pile_size(env, pile) == 0) strcat(out, "- ");
        else append_cards(env, pile, upField, out);
        (*env)->DeleteLocalRef(env, pile);
    }
    for (int s = 0; s < 8; s++) {
        jobject pile = (*env)->GetObjectArrayElement(env, piles, 1 + s);
        strcat(out, "\n: ");
        append_cards(env, pile, downField, out);
        append_cards(env, pile, upField, out);
        (*env)->DeleteLocalRef(env, pile);
    }
    strcat(out, "\n");
}

/*
 * Runs one bounded search with a preset. Returns fc-solve's code and leaves the moves in the
 * instance; the caller frees it.
 */
static int run_solver(JNIEnv *env, jobjectArray piles, const char *preset, long iterations,
                      void **instance)
{
    char board[1024];
    board_string(env, piles, board);
    void *solver = freecell_solver_user_alloc();
    *instance = solver;
    freecell_solver_str_t argv[] = {"-l", preset};
    freecell_solver_str_t known[] = {NULL};
    char *error = NULL;
    int last_arg = 0;
    freecell_solver_user_cmd_line_parse_args(solver, 2, argv, 0, known, NULL, NULL, &error,
                                             &last_arg);
    free(error);
    freecell_solver_user_limit_iterations_long(solver, iterations);
    return freecell_solver_user_solve_board(solver, board);
}

/*
 * Solves and turns fc-solve's moves into the app's tokens. Free cell to free cell moves are not
 * played: the solver's cells are mapped onto the app's instead.
 */
static jstring solve(JNIEnv *env, jobjectArray piles, const char *preset, long iterations)
{
    if (!init_ids(env)) return NULL;
    void *solver;
    int result = run_solver(env, piles, preset, iterations, &solver);
    if (result != FCS_STATE_WAS_SOLVED) {
        freecell_solver_user_free(solver);
        return (*env)->NewStringUTF(env, result == FCS_STATE_IS_NOT_SOLVEABLE ? "impossible"
                                                                             : "incomplete");
    }
    static const char STACKS[] = "12345678", CELLS[] = "abcd";
    int cells[4] = {0, 1, 2, 3};
    size_t size = 4096, len = 0;
    char *text = malloc(size);
    text[0] = 0;
    fcs_move_t move;
    while (freecell_solver_user_get_next_move(solver, &move) == 0) {
        int type = fcs_move_get_type(move);
        int src = move.c[FCS_MOVE_SRC], dest = move.c[FCS_MOVE_DEST];
        int count = 1;
        char from, to;
        switch (type) {
        case FCS_MOVE_TYPE_STACK_TO_STACK:
            from = STACKS[src]; to = STACKS[dest];
            count = fcs_move_get_num_cards_in_seq(move);
            break;
        case FCS_MOVE_TYPE_STACK_TO_FREECELL:
            from = STACKS[src]; to = CELLS[cells[dest]];
            break;
        case FCS_MOVE_TYPE_FREECELL_TO_STACK:
            from = CELLS[cells[src]]; to = STACKS[dest];
            break;
        case FCS_MOVE_TYPE_FREECELL_TO_FREECELL: {
            int swap = cells[dest];
            cells[dest] = cells[src];
            cells[src] = swap;
            continue;
        }
        case FCS_MOVE_TYPE_STACK_TO_FOUNDATION:
            from = STACKS[src]; to = SOLVER_FOUNDATIONS[dest];
            break;
        case FCS_MOVE_TYPE_FREECELL_TO_FOUNDATION:
            from = CELLS[cells[src]]; to = SOLVER_FOUNDATIONS[dest];
            break;
        default:
            continue;
        }
        if (len + 16 > size) text = realloc(text, size *= 2);
        len += count > 1 ? sprintf(text + len, "%c%c-%d ", from, to, count)
                         : sprintf(text + len, "%c%c ", from, to);
    }
    freecell_solver_user_free(solver);
    jstring out = (*env)->NewStringUTF(env, text);
    free(text);
    return out;
}

JNIEXPORT jint JNICALL Java_com_belvomex_freecell_Deal_createSolver(JNIEnv *env, jobject self,
                                                                    jobjectArray piles)
{
    return init_ids(env);
}

/* The quick search behind hints; the last argument bounds the iterations. */
JNIEXPORT jstring JNICALL Java_com_belvomex_freecell_Deal_solvePosition(
    JNIEnv *env, jclass cls, jobjectArray piles, jint foundationsIdx, jint iterations)
{
    return solve(env, piles, "looking-glass", iterations);
}

/* A short solution for a whole deal; slower than solvePosition. */
JNIEXPORT jstring JNICALL Java_com_belvomex_freecell_Deal_solveMinimal(
    JNIEnv *env, jclass cls, jobjectArray piles, jint foundationsIdx, jint iterations)
{
    return solve(env, piles, "video-editing", iterations);
}

/* False only when the search proves the position lost; running out of iterations is true. */
JNIEXPORT jboolean JNICALL Java_com_belvomex_freecell_Deal_isSolvable(
    JNIEnv *env, jobject self, jobjectArray piles, jint foundationsIdx, jint freeCellsIdx,
    jint iterations)
{
    if (!init_ids(env)) return JNI_TRUE;
    void *solver;
    int result = run_solver(env, piles, "looking-glass", iterations, &solver);
    freecell_solver_user_free(solver);
    return result != FCS_STATE_IS_NOT_SOLVEABLE;
}
