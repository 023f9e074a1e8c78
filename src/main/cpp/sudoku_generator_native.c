/*
 * Native generator, solver and constructor search behind Sudoku's native methods.
 * Grids are 81 ints, row-major, 0 for an empty cell.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include <time.h>

static volatile int g_stopGeneration = 0;
static volatile int g_stopSolving = 0;

/* xorshift64* generator; every caller keeps its own state */
static uint64_t next_random(uint64_t *state)
{
    *state ^= *state >> 12;
    *state ^= *state << 25;
    *state ^= *state >> 27;
    return *state * 2685821657736338717ULL;
}

/* Uniform value in [0, max) by rejection of the biased top range */
static uint64_t uniform_random(uint64_t *state, uint64_t max)
{
    uint64_t limit = UINT64_MAX - UINT64_MAX % max;
    uint64_t value;
    do {
        value = next_random(state);
    } while (value >= limit);
    return value % max;
}

/* Fisher-Yates shuffle of n values */
static void shuffle(int *values, int n, uint64_t *random)
{
    for (int i = n - 1; i > 0; i--) {
        int j = (int)uniform_random(random, (uint64_t)i + 1);
        int t = values[i]; values[i] = values[j]; values[j] = t;
    }
}

static uint64_t now_nanoseconds(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (uint64_t)ts.tv_sec * 1000000000ULL + (uint64_t)ts.tv_nsec;
}

static uint64_t seed_random(uint64_t salt)
{
    uint64_t seed = now_nanoseconds() ^ (salt + 1) * 0x9E3779B97F4A7C15ULL;
    /* splitmix64 finaliser, so that close seeds give unrelated states */
    seed = (seed ^ (seed >> 30)) * 0xBF58476D1CE4E5B9ULL;
    seed = (seed ^ (seed >> 27)) * 0x94D049BB133111EBULL;
    seed ^= seed >> 31;
    return seed != 0 ? seed : 1;
}

/* Search state: the grid and the digits used in each row, column and box, one bit per digit */
typedef struct {
    int cells[81];
    int rows[9], columns[9], boxes[9];
    int solutions;
    int limit;
    int solution[81];
    long nodes;
    volatile int *stop;
    int stopped;
    uint64_t *random; /* when set, digits are tried in random order */
} Search;

static int box_of(int cell)
{
    return (cell / 27) * 3 + (cell % 9) / 3;
}

/* Loads the clues; returns 0 when two clues conflict */
static int search_init(Search *s, const int *clues, int limit, volatile int *stop, uint64_t *random)
{
    memset(s, 0, sizeof(*s));
    s->limit = limit;
    s->stop = stop;
    s->random = random;
    for (int i = 0; i < 81; i++) {
        int value = clues[i];
        if (value < 1 || value > 9) {
            continue;
        }
        int bit = 1 << value;
        if ((s->rows[i / 9] | s->columns[i % 9] | s->boxes[box_of(i)]) & bit) {
            return 0;
        }
        s->cells[i] = value;
        s->rows[i / 9] |= bit;
        s->columns[i % 9] |= bit;
        s->boxes[box_of(i)] |= bit;
    }
    return 1;
}

/* Backtracking on the empty cell with the fewest candidates; stops at the solution limit */
static void search_run(Search *s)
{
    if (s->stop != NULL && (++s->nodes & 1023) == 0 && *s->stop) {
        s->stopped = 1;
    }
    if (s->stopped || s->solutions >= s->limit) {
        return;
    }

    int best = -1, bestCandidates = 0, bestCount = 10;
    for (int i = 0; i < 81; i++) {
        if (s->cells[i] != 0) {
            continue;
        }
        int candidates = ~(s->rows[i / 9] | s->columns[i % 9] | s->boxes[box_of(i)]) & 0x3FE;
        int count = __builtin_popcount(candidates);
        if (count < bestCount) {
            best = i;
            bestCandidates = candidates;
            bestCount = count;
            if (count <= 1) {
                break;
            }
        }
    }

    if (best < 0) {
        if (s->solutions++ == 0) {
            memcpy(s->solution, s->cells, sizeof(s->solution));
        }
        return;
    }

    int digits[9], n = 0;
    for (int value = 1; value <= 9; value++) {
        if (bestCandidates & (1 << value)) {
            digits[n++] = value;
        }
    }
    if (s->random != NULL) {
        shuffle(digits, n, s->random);
    }

    int row = best / 9, column = best % 9, box = box_of(best);
    for (int k = 0; k < n && !s->stopped && s->solutions < s->limit; k++) {
        int bit = 1 << digits[k];
        s->cells[best] = digits[k];
        s->rows[row] |= bit; s->columns[column] |= bit; s->boxes[box] |= bit;
        search_run(s);
        s->rows[row] &= ~bit; s->columns[column] &= ~bit; s->boxes[box] &= ~bit;
    }
    s->cells[best] = 0;
}

/* Number of solutions, counted up to limit; -1 when stopped */
static int count_solutions(const int *clues, int limit, volatile int *stop)
{
    Search s;
    if (!search_init(&s, clues, limit, stop, NULL)) {
        return 0;
    }
    search_run(&s);
    return s.stopped ? -1 : s.solutions;
}

static void random_full_grid(int *grid, uint64_t *random)
{
    static const int empty[81];
    Search s;
    search_init(&s, empty, 1, NULL, random);
    search_run(&s);
    memcpy(grid, s.solution, sizeof(s.solution));
}

/* jint is int on the platforms this is built for, so grids pass to and from Java as they are */
static jintArray to_java(JNIEnv *env, const int *values, int length)
{
    jintArray array = (*env)->NewIntArray(env, length);
    if (array != NULL) {
        (*env)->SetIntArrayRegion(env, array, 0, length, values);
    }
    return array;
}

static void from_java(JNIEnv *env, jintArray array, int *values)
{
    (*env)->GetIntArrayRegion(env, array, 0, 81, values);
}

JNIEXPORT jintArray JNICALL Java_com_belrera_sudokugen_Sudoku_generateNative(JNIEnv *env, jclass clazz,
        jint threadIndex, jint numberOfClues, jboolean symmetrical)
{
    uint64_t start = now_nanoseconds();
    uint64_t random = seed_random((uint64_t)threadIndex);
    int puzzle[82];

    while (!g_stopGeneration) {
        random_full_grid(puzzle, &random);
        int clues = 81;

        /* In symmetric mode the cells go in mirrored pairs (i, 80 - i); the centre stands alone
           and is removed exactly when an even count is asked for */
        int order[81], n = 0;
        int last = symmetrical ? 40 : 81;
        for (int i = 0; i < last; i++) {
            order[n++] = i;
        }
        shuffle(order, n, &random);
        if (symmetrical && numberOfClues % 2 == 0) {
            puzzle[40] = 0;
            clues--;
        }

        for (int k = 0; k < n && clues > numberOfClues && !g_stopGeneration; k++) {
            int cell = order[k];
            int mirror = symmetrical ? 80 - cell : cell;
            int removed = cell == mirror ? 1 : 2;
            if (clues - removed < numberOfClues) {
                continue;
            }
            int value = puzzle[cell], mirrorValue = puzzle[mirror];
            puzzle[cell] = 0;
            puzzle[mirror] = 0;
            if (count_solutions(puzzle, 2, &g_stopGeneration) == 1) {
                clues -= removed;
            } else {
                puzzle[cell] = value;
                puzzle[mirror] = mirrorValue;
            }
        }

        if (clues == numberOfClues && !g_stopGeneration) {
            puzzle[81] = (int)((now_nanoseconds() - start) / 1000000ULL);
            return to_java(env, puzzle, 82);
        }
    }
    return NULL;
}

JNIEXPORT jintArray JNICALL Java_com_belrera_sudokugen_Sudoku_solveNative(JNIEnv *env, jclass clazz,
        jintArray matrix, jboolean checkSolutionsNumber)
{
    uint64_t start = now_nanoseconds();
    int clues[81];
    from_java(env, matrix, clues);

    Search s;
    if (!search_init(&s, clues, checkSolutionsNumber ? 2 : 1, &g_stopSolving, NULL)) {
        return NULL;
    }
    search_run(&s);
    if (s.stopped || s.solutions == 0) {
        return NULL;
    }

    int result[83];
    memcpy(result, s.solution, sizeof(s.solution));
    result[81] = (int)((now_nanoseconds() - start) / 1000000ULL);
    result[82] = s.solutions == 1 ? 1 : 0;
    return to_java(env, result, 83);
}

JNIEXPORT jintArray JNICALL Java_com_belrera_sudokugen_Sudoku_generateMatrixNative(JNIEnv *env, jclass clazz)
{
    uint64_t random = seed_random(now_nanoseconds());
    int grid[81];
    random_full_grid(grid, &random);
    return to_java(env, grid, 81);
}

JNIEXPORT jintArray JNICALL Java_com_belrera_sudokugen_Sudoku_searchRemovableCellsNative(JNIEnv *env, jclass clazz,
        jintArray matrix)
{
    int grid[81], removable[81];
    from_java(env, matrix, grid);
    for (int i = 0; i < 81; i++) {
        removable[i] = 0;
        if (grid[i] != 0) {
            int value = grid[i];
            grid[i] = 0;
            removable[i] = count_solutions(grid, 2, NULL) == 1;
            grid[i] = value;
        }
    }
    return to_java(env, removable, 81);
}

JNIEXPORT void JNICALL Java_com_belrera_sudokugen_Sudoku_setStopGenerationFlagNative(JNIEnv *env, jclass clazz, jboolean stop)
{
    g_stopGeneration = stop ? 1 : 0;
}

JNIEXPORT void JNICALL Java_com_belrera_sudokugen_Sudoku_setStopSolvingFlagNative(JNIEnv *env, jclass clazz, jboolean stop)
{
    g_stopSolving = stop ? 1 : 0;
}

static __thread uint64_t t_random = 0;

static uint64_t *thread_random(void)
{
    if (t_random == 0) {
        t_random = seed_random((uint64_t)(uintptr_t)&t_random);
    }
    return &t_random;
}

JNIEXPORT jint JNICALL Java_com_belrera_sudokugen_Sudoku_random(JNIEnv *env, jclass clazz, jint max)
{
    return max > 0 ? (jint)uniform_random(thread_random(), (uint64_t)max) : 0;
}

JNIEXPORT jlong JNICALL Java_com_belrera_sudokugen_Sudoku_randoml(JNIEnv *env, jclass clazz, jlong max)
{
    return max > 0 ? (jlong)uniform_random(thread_random(), (uint64_t)max) : 0;
}
