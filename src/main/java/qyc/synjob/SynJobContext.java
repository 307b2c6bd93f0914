/*
 * Gives callers and tasks one way to start a named job chain, and declares the hooks a loader
 * fills in. startJob first asks mStartJob to run the chain locally. If no chain is known, it falls
 * back to a broadcast limited to this app, which carries the name and an optional Bundle for any
 * registered loader's receiver to pick up. getDefault returns a context whose hooks do nothing and
 * whose mStartJob returns false, so each startJob through it goes by broadcast. The context field
 * must be set before the broadcast path runs, as both getDefault and the loader do.
 */
package qyc.synjob;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * 任务链的上下文
 * 
 * */
public abstract class SynJobContext {
	/**
	 * Assigned right after creation by getDefault or by the loader; the broadcast path of startJob
	 * and SynJobTask.context() both read it.
	 */
	Context context;
	/**
	 * 启动一条任务链
	 * 
	 * @param jobName
	 *            查找对应工作链去执行的标识
	 * @param parm
	 *            向下一个任务传递的参数
	 * */
	public void startJob(String jobName, Object... parm) {
		if (jobName == null || jobName.equals(""))
			throw new RuntimeException("参数错误,jobName不能为空值");
		// A false result means no chain is registered under jobName in this context's loader; true
		// means the name was found locally and no broadcast is sent.
		boolean result = mStartJob(jobName, parm);
		if (!result) {
			Intent intent = new Intent(SynJobContext.BROADCAST_ACTION);
			// Restricting the package keeps delivery inside this app.
			intent.setPackage(context.getPackageName());
			intent.putExtra(BROADCAST_KEY_JOBTAG, jobName);
			// Only parm[0] can cross the broadcast, and only as a Bundle. Example:
			// startJob("sync", bundle, "x") sends bundle and drops "x"; startJob("sync") sends no
			// parm extra at all.
			if (parm != null && parm.length > 0 && parm[0] != null) {
				if (parm[0] instanceof Bundle)
					intent.putExtra(BROADCAST_KEY_PARM, (Bundle) parm[0]);
				else {
					Log.w("SynJob",
							"由于SynJobContext.startJob parm参数为非bundle类型,而Job需要通过广播来启动,参数无法传递,因此广播也不发送");
					// A non-Bundle first argument cancels the broadcast entirely rather than
					// sending it without parameters.
					return;
				}
			}

			context.sendBroadcast(intent);
		}
	}

	static final String BROADCAST_KEY_JOBTAG = "SynJobContext.BroadCast.Notif.JobTag";
	static final String BROADCAST_KEY_PARM = "SynJobContext.BroadCast.Notif.Parm";
	static final String BROADCAST_ACTION = "SynJobContext.BroadCast.Notif.Action";

	/**
	 * Returns a context with no loader behind it, usable only to start chains owned by a loader
	 * elsewhere in the app through the broadcast.
	 */
	public static SynJobContext getDefault(Context context) {
		SynJobContext synJobContext = new SynJobContext() {

			@Override
			void mLoadJobLast(String jobName, SynJobTask synJobTask) {

			}

			@Override
			void mLoadJobLast(String jobName,
					Class<? extends SynJobTask> synJobTaskClass) {

			}

			@Override
			void mLoadJobBefore(String jobName, SynJobTask synJobTask,
					Class<? extends SynJobTask> beforeJob) {

			}

			@Override
			void mLoadJobBefore(String jobName,
					Class<? extends SynJobTask> synJobTaskClass,
					Class<? extends SynJobTask> beforeJob) {

			}

			@Override
			boolean mStartJob(String jobName, Object... parm) {
				// Always false, so startJob on this context always takes the broadcast path.
				return false;
			}

			@Override
			void mStartNextJob(SynJobTask currentJob, Object... parm) {

			}

			@Override
			void mRemoveJobSingle(SynJobTask synJobTask, Object... parm) {

			}

			@Override
			void mRemoveJobSingle(String jobName,
					Class<? extends SynJobTask> jobClass, Object... parm) {
			}

			@Override
			void mRemoveJob(String jobName, Object... parm) {
			}
		};
		synJobContext.context = context;
		return synJobContext;
	}

	abstract boolean mStartJob(String jobName, Object... parm);

	abstract void mStartNextJob(SynJobTask currentJob, Object... parm);

	abstract void mRemoveJobSingle(SynJobTask synJobTask, Object... parm);

	abstract void mRemoveJobSingle(String jobName,
			Class<? extends SynJobTask> jobClass, Object... parm);

	abstract void mLoadJobLast(String jobName, SynJobTask synJobTask);

	abstract void mLoadJobLast(String jobName,
			Class<? extends SynJobTask> synJobTaskClass);

	abstract void mLoadJobBefore(String jobName, SynJobTask synJobTask,
			Class<? extends SynJobTask> beforeJob);

	abstract void mLoadJobBefore(String jobName,
			Class<? extends SynJobTask> synJobTaskClass,
			Class<? extends SynJobTask> beforeJob);

	abstract void mRemoveJob(String jobName, Object... parm);

}
