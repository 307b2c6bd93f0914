/*
 * Common contract shared by a single task and a task line.
 */
package qyc.synjob;

/**
 * 任务的抽象接口
 * 
 */
interface SynJobTaskInterface {
	void onStart(Object... parm);

	String jobName();

	void onRemoved(Object... parm);
}
