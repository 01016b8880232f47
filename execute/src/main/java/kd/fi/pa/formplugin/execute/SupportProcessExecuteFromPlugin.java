package kd.fi.pa.formplugin.execute;

import java.util.EventObject;

import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.pa.engine.task.IDataWorkTaskManager;
import kd.fi.pa.engine.task.status.IDataSimpleWorkTaskStatisticStatus;

/**
 * Base of the execution forms: polls the submitted run through the progress bar.
 */
public abstract class SupportProcessExecuteFromPlugin extends AbstractFormPlugin implements ProgresssListener {

    // Page cache key of the task key the run was submitted under.
    protected static final String SYNC_TASK_ID = "syncTaskId";

    protected static final String PROGRESS_BAR = "progressbarap";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        ProgressBar bar = this.getControl(PROGRESS_BAR);
        bar.addProgressListener(this);
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        String taskKey = this.getPageCache().get(SYNC_TASK_ID);
        IDataSimpleWorkTaskStatisticStatus status = IDataWorkTaskManager.getInstance().getTaskStatus(taskKey);
        double percent = this.getTaskPercent(status);
        // -1 (failed or interrupted) keeps the last percent shown. The bar stops once the run's status records its end.
        if (percent >= 0) {
            evt.setProgress((int) percent);
        }
        if (status != null && status.isTaskEnd()) {
            ProgressBar bar = this.getControl(PROGRESS_BAR);
            bar.stop();
        }
    }

    protected abstract String getEntityNumber();

    protected abstract boolean verificationAnalysisSystem();

    protected abstract boolean verificationAnalysisModel();

    /** Percent of the run from its status: 0..100, 100 when ended, -1 when failed or interrupted. */
    protected abstract double getTaskPercent(IDataSimpleWorkTaskStatisticStatus statisticStatus);
}
