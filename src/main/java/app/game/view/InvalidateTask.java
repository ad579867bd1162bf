package app.game.view;

final class InvalidateTask implements Runnable {
   final RefreshTask owner;

   InvalidateTask(RefreshTask owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      // The view was non-null when RefreshTask queued this task.
      this.owner.owner.view.invalidate();
   }
}
