/*
 * Ordered list of the tasks registered under one chain name, kept as two parallel lists of task
 * objects and class names. Both lists are changed together at the same index, so a name's position
 * always matches its task. add and addBefore reject a class already present, so each class appears
 * at most once. Lookups by class go through the name list and lookups by instance through the task
 * list. onStart does nothing, and onRemoved forwards to each held task in order.
 */
package qyc.synjob;

import android.util.Log;

import java.util.ArrayList;

/**
 * 任务链接口的实现类
 */
class SynJobTaskLine implements SynJobTaskInterface {
	private String jobName = null;
	/**
	 * Class names aligned index for index with jobTasks, used for duplicate checks and class
	 * lookups.
	 */
	private ArrayList<String> jobLineNames = null;
	private ArrayList<SynJobTask> jobTasks = null;

	SynJobTaskLine(String jobName) {
		this.jobName = jobName;
		this.jobLineNames = new ArrayList<String>();
		this.jobTasks = new ArrayList<SynJobTask>();
	}

	/**
	 * 添加任务
	 * 
	 * @param synJobTask
	 */
	void add(SynJobTask synJobTask) {
		String jobNameInLine = getJobNameInLine(synJobTask.getClass());
		// Duplicates are judged by class, so a second instance of the same class is rejected even
		// if it is a different object.
		if (jobLineNames.contains(jobNameInLine)) {
			Log.e("SynJob", "loadJobLast:" + jobNameInLine + "已经被忽略,原因是同一个任务链不允许加入两个相同的任务");
			return;
		}
		jobLineNames.add(jobNameInLine);
		jobTasks.add(synJobTask);
	}

	/**
	 * 加载一个任务到指定的任务的前面
	 * 
	 * @param synJobTask
	 * @param beforeSynJobTaskClass
	 */
	void addBefore(SynJobTask synJobTask,
			Class<? extends SynJobTask> beforeSynJobTaskClass) {
		String jobNameInLine = getJobNameInLine(synJobTask.getClass());
		if (jobLineNames.contains(jobNameInLine)) {
			Log.e("SynJob", "loadJobLast:" + jobNameInLine + "已经被忽略,原因是同一个任务链不允许加入两个相同的任务");
			return;
		}
		// Example: with [A, C], addBefore(B, C) finds C at index 1, and inserting there gives [A,
		// B, C].
		int index = 0;
		// A null beforeSynJobTaskClass puts the task at the head of the line.
		if (beforeSynJobTaskClass != null) {
			String beforeJobName = getJobNameInLine(beforeSynJobTaskClass);
			index = jobLineNames.indexOf(beforeJobName);
			// A beforeSynJobTaskClass that is not in the line puts the task at its end.
			if (index < 0)
				index = jobLineNames.size();
		}
		jobLineNames.add(index, jobNameInLine);
		jobTasks.add(index, synJobTask);
	}

	/**
	 * 清除指定的任务
	 * 
	 * @param synJobTaskClass
	 * @return 返回被移除的任务
	 */
	SynJobTask remove(Class<? extends SynJobTask> synJobTaskClass) {
		String jobNameInLine = getJobNameInLine(synJobTaskClass);
		// Lookup is by class name, so whichever instance of that class is in the line is removed
		// and returned.
		int index = jobLineNames.indexOf(jobNameInLine);
		if (index >= 0) {
			SynJobTask synJobTask = jobTasks.get(index);
			jobTasks.remove(index);
			jobLineNames.remove(index);
			return synJobTask;
		}
		return null;
	}

	boolean remove(SynJobTask synJobTask) {
		// Looks the task up by instance, unlike the class-based overload above.
		int index = jobTasks.indexOf(synJobTask);
		if (index >= 0) {
			jobTasks.remove(index);
			jobLineNames.remove(index);
			return true;
		}
		return false;
	}

	/**
	 * 获取指定任务类的下一个任务
	 * 
	 * @param synJobTaskClass
	 * @return 下一个任务,没有则为null
	 */
	SynJobTask getNext(Class<? extends SynJobTask> synJobTaskClass) {
		String jobNameInLine = getJobNameInLine(synJobTaskClass);
		int index = jobLineNames.indexOf(jobNameInLine);
		// A missing class or the last position both yield null, which ends the chain in the
		// loader.
		if (index >= 0 && index + 1 < jobLineNames.size()) {
			return jobTasks.get(index + 1);
		}
		return null;
	}

	SynJobTask getNext(SynJobTask synJobTask) {
		int index = jobTasks.indexOf(synJobTask);
		if (index >= 0 && index + 1 < jobTasks.size()) {
			return jobTasks.get(index + 1);
		}
		return null;
	}

	String getName(int index) {
		return jobLineNames.get(index);
	}
	SynJobTask getSynJobTask(int index) {
		return jobTasks.get(index);
	}
	int size() {
		return jobLineNames.size();
	}

	/**
	 * The fully qualified class name is the key that makes one entry per class.
	 */
	private static String getJobNameInLine(Class<? extends SynJobTask> synJobTaskClass) {
		return synJobTaskClass.getName();
	}

	@Override
	public String jobName() {
		return jobName;
	}

	@Override
	public void onStart(Object... parm) {
	}

	@Override
	public void onRemoved(Object... parm) {
		// Each task gets the same parm, in line order.
		for (SynJobTask synJobTask : jobTasks) {
			synJobTask.onRemoved(parm);
		}
	}
}
