public final class ProgressTracker {

    public int max;
    public int count;
    public int nextMilestone;

    private void onMilestone() {
        Scene.repaintCanvas();
    }

    // Counts one step and refreshes the screen every further 10 percent
    public final void advance() {
        // Counts stop at max; max must not be zero or the percentage divides by zero.
        if (++count > max) {
            count = max;
        }
        // E.g. with max 50 the screen refreshes at counts 5, 10, 15 and so on.
        if (((count * 100) / max) >= nextMilestone) {
            nextMilestone += 10;
            onMilestone();
        }
    }

}
