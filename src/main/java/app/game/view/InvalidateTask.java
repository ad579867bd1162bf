/*
 * Posted by RefreshTask to invalidate the activity's view so it redraws.
 */
package app.game.view;

final class InvalidateTask implements Runnable {
   final RefreshTask task;

   InvalidateTask(RefreshTask task) {
      this.task = task;
   }

   @Override
   public final void run() {
      this.task.activity.view.invalidate();
   }
}
