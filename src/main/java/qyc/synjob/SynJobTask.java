/*
 * Base class for one step of a chain. The loader fills jobName and synJobContext when the task is
 * loaded, and each helper forwards to that context, so the helpers work only after loading. A
 * subclass implements onStart and inUIThread, and calls toNextJob to pass parm to the next task in
 * the same chain.
 */
package qyc.synjob;

import android.content.Context;

/**
 * 工作任务的实现抽象类
 */
public abstract class SynJobTask implements SynJobTaskInterface {
	/**
	 * Package-private so only the loader sets it; null until the task is loaded.
	 */
	String jobName = null;
	protected SynJobContext synJobContext = null;

	/** 获取上下文对象 */
	protected Context context() {
		return synJobContext.context;
	}

	/** 是否在UI线程里执行 */
	public abstract boolean inUIThread();

	@Override
	public final String jobName() {
		return jobName;
	}

	@Override
	public void onRemoved(Object... parm) {
		// 任务被移除时在主线程回调
	}

	/** 启动一条工作链 */
	protected final void startJob(String jobName, Object... parm) {
		synJobContext.startJob(jobName, parm);
	}

	/**
	 * 切换到下一个任务<br>
	 * 如果inUIThread为true,则一定会切换到UI线程
	 * */
	protected final void toNextJob(Object... parm) {
		// Passes this instance so the loader can find its successor; nothing happens if this is
		// the last task or the name maps to this task alone.
		synJobContext.mStartNextJob(this, parm);
	}

	/** 把一个任务加载到任务链中指定任务的前面 */
	protected final void loadJobBefore(String jobName, SynJobTask synJobTask,
			Class<? extends SynJobTask> beforeJobClass) {
		synJobContext.mLoadJobBefore(jobName, synJobTask, beforeJobClass);
	}

	/** 把一个任务加载到任务链中指定任务的前面 */
	protected final void loadJobBefore(String jobName,
			Class<? extends SynJobTask> synJobTaskClass,
			Class<? extends SynJobTask> beforeJobClass) {
		synJobContext.mLoadJobBefore(jobName, synJobTaskClass, beforeJobClass);
	}

	/** 从工作链中清除工作链 */
	protected final void removeJob(String jobName, Object parm) {
		// The single Object becomes a one-element varargs array, so onRemoved receives [parm] even
		// when parm is null.
		synJobContext.mRemoveJob(jobName, parm);
	}

	/** 从工作链中清除指定的工作任务 */
	protected final void removeJobSingle(String jobName,
			Class<? extends SynJobTask> jobClass, Object parm) {
		synJobContext.mRemoveJobSingle(jobName, jobClass, parm);
	}

	/** 把自己从任务链中清除 */
	protected final void removeSelf(Object... parm) {
		synJobContext.mRemoveJobSingle(SynJobTask.this, parm);
	}
}
