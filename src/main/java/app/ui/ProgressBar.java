/*
 * Counts six loading stages and turns each stage into a bar width for the loading screen.
 */
package app.ui;

/** The loading bar: each isLoading call is one of six stages, and barWidth grows to 64. */
public final class ProgressBar {
    public static int stage;
    public static int barWidth;

    public ProgressBar() {
        stage = 0;
        barWidth = 0;
    }

    public static boolean isLoading() {
        if (stage >= 6) {
            return false;
        }
        stage++;
        // Stage 3 gives 192 / 6 = 32, and stage 6 gives the full 64.
        barWidth = (stage << 6) / 6;
        return true;
    }
}
