/*
 * Keeps the registry of job chains keyed by name: each name maps to a lone SynJobTask, or to a
 * SynJobTaskLine once a second task is loaded. It must be constructed on the main thread. The
 * constructor creates the main-thread Handler and a SynJobContext whose hooks call back into this
 * loader. It also registers a receiver so broadcasts from any SynJobContext.startJob in the app
 * start chains here. Loading and removal are synchronized on the loader. Starting looks the task
 * up under the lock, then runs onStart outside it, on the main thread or a worker as inUIThread
 * asks. onRemoved callbacks are posted to the main thread, and removeAll empties the registry and
 * unregisters the receiver.
 */
package qyc.synjob;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;

/**
 * 任务加载器
 */
public class SynJobLoader {
	/**
	 * When null, each background task is started on a new Thread instead.
	 */
	private ExecutorService executorService = null;
	private SynJobContext synJobContext = null;
	/**
	 * Bound to the main looper; used to run main-thread onStart calls and onRemoved callbacks from
	 * other threads.
	 */
	private Handler handler = null;
	/**
	 * Value is the task itself while one task is loaded under a name, and a SynJobTaskLine after a
	 * second one; read and written only while holding the loader's monitor.
	 */
	private HashMap<String, SynJobTaskInterface> synJobLineHashMap = new HashMap<String, SynJobTaskInterface>();
	private BroadcastReceiver broadcastReceiver = null;
	private Context context = null;

	/**
	 * 加载器的构造
	 * 
	 * @param context
	 *            用于收发启动广播的上下文
	 * @param executorService
	 *            在子线程中执行工作的线程池 (若null,则采用new Thread()执行)
	 * @throws RuntimeException
	 *             如果不在主线程中构造,将抛异常
	 */
	public SynJobLoader(Context context, ExecutorService executorService) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new RuntimeException("必须在主线程初始化任务加载器");
		}
		this.context = context;
		this.executorService = executorService;
		// A no-argument Handler binds to the current thread's looper, which the check above
		// guarantees is the main one.
		handler = new Handler();
		synJobContext = new SynJobContext() {

			@Override
			void mLoadJobLast(String jobName, SynJobTask synJobTask) {
				SynJobLoader.this.loadJobLast(jobName, synJobTask);
			}

			@Override
			void mLoadJobLast(String jobName,
					Class<? extends SynJobTask> synJobTaskClass) {
				SynJobLoader.this.loadJobLast(jobName, synJobTaskClass);
			}

			@Override
			void mLoadJobBefore(String jobName, SynJobTask synJobTask,
					Class<? extends SynJobTask> beforeJobClass) {
				SynJobLoader.this.loadJobBefore(jobName, synJobTask,
						beforeJobClass);
			}

			@Override
			void mLoadJobBefore(String jobName,
					Class<? extends SynJobTask> synJobTaskClass,
					Class<? extends SynJobTask> beforeJobClass) {
				SynJobLoader.this.loadJobBefore(jobName, synJobTaskClass,
						beforeJobClass);
			}

			@Override
			boolean mStartJob(String jobName, Object... parm) {
				// Returns false only for an unknown name, which makes SynJobContext.startJob fall
				// back to the broadcast.
				return startJobTask(jobName, parm);
			}

			@Override
			void mStartNextJob(SynJobTask currentJob, Object... parm) {
				startNextJobTask(currentJob, parm);
			}

			@Override
			void mRemoveJob(String jobName, Object... parm) {
				SynJobLoader.this.removeJob(jobName, parm);
			}

			@Override
			void mRemoveJobSingle(SynJobTask synJobTask, Object... parm) {
				SynJobLoader.this.removeJobSingle(synJobTask, parm);
			}

			@Override
			void mRemoveJobSingle(String jobName,
					Class<? extends SynJobTask> jobClass, Object... parm) {
				SynJobLoader.this.removeJobSingle(jobName, jobClass, parm);
			}

		};
		synJobContext.context = context;
		broadcastReceiver=new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				String jobTag=intent.getStringExtra(SynJobContext.BROADCAST_KEY_JOBTAG);
				// When the intent has no Bundle, parm is null and the varargs call below wraps it,
				// so onStart receives a one-element array holding null; a null jobTag finds no
				// entry and does nothing.
				Bundle parm=intent.getBundleExtra(SynJobContext.BROADCAST_KEY_PARM);
				startJobTask(jobTag, parm);
			}
		};
		IntentFilter intentFilter = new IntentFilter(SynJobContext.BROADCAST_ACTION);
		// On API 33 and later the receiver is registered as not exported, so only broadcasts from
		// this app reach it; older releases take no flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(broadcastReceiver, intentFilter);
		}
	}

	/**
	 * 获取SynJobContext对象
	 * 
	 * @return 本加载器的SynJobContext
	 */
	public SynJobContext synJobContext() {
		return synJobContext;
	}

	/**
	 * 添加工作链,添加到同名工作链的最后
	 * 
	 * @param jobName
	 *            配合合同名的SynJobContext类来启动
	 * */
	public synchronized void loadJobLast(String jobName,
			Class<? extends SynJobTask> synJobTaskClass) {
		SynJobTask synJobTask = null;
		try {
			// Needs an accessible no-argument constructor; when instantiation fails, the class is
			// logged and skipped rather than thrown to the caller.
			synJobTask = synJobTaskClass.newInstance();
		} catch (InstantiationException e) {
			Log.e("SynJob", "loadJobLast:" + synJobTaskClass.getName()
					+ "无法转换为SynJobTask对象,已经被忽略");
			return;
		} catch (IllegalAccessException e) {
			Log.e("SynJob", "loadJobLast:" + synJobTaskClass.getName()
					+ "无法转换为SynJobTask对象,已经被忽略");
			return;
		}

		mLoadJobLast(jobName, synJobTask);
	}

	/**
	 * 添加工作链,添加到同名工作链的最后
	 * 
	 * @param jobName
	 *            配合合同名的SynJobContext类来启动
	 */
	public synchronized void loadJobLast(String jobName, SynJobTask synJobTask) {
		mLoadJobLast(jobName, synJobTask);
	}

	/**
	 * 添加工作链,添加到同名工作链的最后
	 * 
	 * @param jobName
	 *            配合合同名的SynJobContext类来启动
	 */
	private void mLoadJobLast(String jobName, SynJobTask synJobTask) {
		if (jobName == null || jobName.equals("")) {
			Log.e("SynJob", "loadJobLast:" + synJobTask.getClass().getName()
					+ "没有提供正确的jobName,已经被忽略");
			return;
		}
		// The task gets its context and name before it is stored, so its startJob, toNextJob and
		// jobName() work once it runs. A task later rejected as a duplicate by the line still
		// keeps these values.
		synJobTask.synJobContext = synJobContext;
		synJobTask.jobName = jobName;
		SynJobTaskInterface synJobTaskInterface = synJobLineHashMap.get(jobName);
		// The first task is stored alone; the second load under the same name wraps both in a
		// line. Example: loadJobLast("a", A) then loadJobLast("a", B) leaves "a" mapped to a line
		// [A, B].
		if (synJobTaskInterface != null) {
			if (synJobTaskInterface instanceof SynJobTaskLine) {
				((SynJobTaskLine) synJobTaskInterface).add(synJobTask);
			} else {
				SynJobTaskLine synJobTaskLine = new SynJobTaskLine(jobName);
				synJobTaskLine.add((SynJobTask) synJobTaskInterface);
				synJobTaskLine.add(synJobTask);
				synJobLineHashMap.put(jobName, synJobTaskLine);
			}
		} else {
			synJobLineHashMap.put(jobName, synJobTask);
		}
	}

	/**
	 * 添加工作链,添加到同名工作链的指定任务的前面
	 * 
	 * @param jobName
	 *            配合合同名的SynJobContext类来启动
	 * @param beforeSynJobTaskClass
	 *            添加到beforeSynJobTaskClass的前面
	 * */
	public synchronized void loadJobBefore(String jobName,
			SynJobTask synJobTask,
			Class<? extends SynJobTask> beforeSynJobTaskClass) {
		mLoadJobBefore(jobName, synJobTask, beforeSynJobTaskClass);
	}

	/**
	 * 添加工作链,添加到同名工作链的指定任务的前面
	 * 
	 * @param jobName
	 *            配合合同名的SynJobContext类来启动
	 * @param beforeJobClass
	 *            添加到beforeJobClass的前面
	 * */
	public synchronized void loadJobBefore(String jobName,
			Class<? extends SynJobTask> synJobTaskClass,
			Class<? extends SynJobTask> beforeJobClass) {
		SynJobTask synJobTask = null;
		try {
			synJobTask = synJobTaskClass.newInstance();
		} catch (InstantiationException e) {
			Log.e("SynJob", "loadJobLast:" + synJobTaskClass.getName()
					+ "无法转换为SynJobTask对象,已经被忽略");
			return;
		} catch (IllegalAccessException e) {
			Log.e("SynJob", "loadJobLast:" + synJobTaskClass.getName()
					+ "无法转换为SynJobTask对象,已经被忽略");
			return;
		}
		mLoadJobBefore(jobName, synJobTask, beforeJobClass);
	}

	private void mLoadJobBefore(String jobName, SynJobTask synJobTask,
			Class<? extends SynJobTask> beforeJobTaskClass) {
		if (jobName == null || jobName.equals("")) {
			Log.e("SynJob", "loadJobLast:" + synJobTask.getClass().getName()
					+ "没有提供正确的jobName,已经被忽略");
			return;
		}
		synJobTask.synJobContext = synJobContext;
		synJobTask.jobName = jobName;
		SynJobTaskInterface synJobTaskInterface = synJobLineHashMap.get(jobName);
		if (synJobTaskInterface != null) {
			if (synJobTaskInterface instanceof SynJobTaskLine) {
				((SynJobTaskLine) synJobTaskInterface).addBefore(synJobTask,
						beforeJobTaskClass);
			} else {
				// A lone task is promoted to a line first, then addBefore places the new one.
				// Example: "a" holds A; loadJobBefore("a", B, A) gives [B, A], while a class not
				// in the line gives [A, B].
				SynJobTaskLine synJobTaskLine = new SynJobTaskLine(jobName);
				synJobTaskLine.add((SynJobTask) synJobTaskInterface);
				synJobTaskLine.addBefore(synJobTask, beforeJobTaskClass);
				synJobLineHashMap.put(jobName, synJobTaskLine);
			}
		} else {
			// With nothing under the name, beforeJobTaskClass is ignored and the task becomes the
			// sole entry.
			synJobLineHashMap.put(jobName, synJobTask);
		}
	}

	/**
	 * 从工作链中删除
	 * 
	 * @param jobName
	 *            配合合同名的SynJobContext类来启动
	 */
	public synchronized void removeJob(String jobName, Object... parm) {
		// The whole entry goes at once; for a line, its onRemoved forwards the same parm to every
		// task it held.
		SynJobTaskInterface synJobTaskInterface = synJobLineHashMap
				.remove(jobName);
		if (synJobTaskInterface == null) {
			return;
		}
		mDoOnRemove(synJobTaskInterface, parm);
	}

	/**
	 * 从工作链中删除指定任务
	 * 
	 * @param toBeRemoved
	 *            想要删除的任务
	 * @param parm
	 *            传给onRemoved的参数
	 * */
	public synchronized void removeJobSingle(SynJobTask toBeRemoved,
			Object... parm) {
		SynJobTaskInterface synJobTaskInterface = synJobLineHashMap
				.get(toBeRemoved.jobName());
		// An emptied line is dropped from the map. onRemoved fires only when the instance was
		// actually found, so removing a task twice calls it once.
		if (synJobTaskInterface instanceof SynJobTaskLine) {
			SynJobTaskLine synJobTaskLine = (SynJobTaskLine) synJobTaskInterface;
			boolean isRemove = synJobTaskLine.remove(toBeRemoved);
			if (synJobTaskLine.size() == 0)
				synJobLineHashMap.remove(toBeRemoved.jobName());
			if (isRemove)
				mDoOnRemove(toBeRemoved, parm);
		} else if (synJobTaskInterface == toBeRemoved) {
			// When the name maps to this task alone, the whole entry is dropped through removeJob.
			removeJob(toBeRemoved.jobName(), parm);
		}
	}

	/**
	 * 从工作链中删除指定任务
	 * 
	 * @param jobName
	 *            配合合同名的SynJobContext类来启动
	 * @param synJobTaskClass
	 *            想要删除的任务的类
	 * @param parm
	 *            传给onRemoved的参数
	 * */
	public synchronized void removeJobSingle(String jobName,
			Class<? extends SynJobTask> synJobTaskClass, Object... parm) {
		SynJobTaskInterface synJobTaskInterface = synJobLineHashMap
				.get(jobName);
		// Lookup is by class within the named chain; a lone task matches only when its exact
		// runtime class equals synJobTaskClass, so subclasses do not match.
		if (synJobTaskInterface instanceof SynJobTaskLine) {
			SynJobTaskLine synJobTaskLine = (SynJobTaskLine) synJobTaskInterface;
			SynJobTask removeTask = synJobTaskLine.remove(synJobTaskClass);
			if (synJobTaskLine.size() == 0)
				synJobLineHashMap.remove(jobName);
			if (null != removeTask)
				mDoOnRemove(removeTask, parm);
		} else if (synJobTaskInterface instanceof SynJobTask
				&& synJobTaskInterface.getClass() == synJobTaskClass) {
			removeJob(jobName, parm);
		}
	}

	/**
	 * Callbacks are posted to the main thread and run after the caller has released the loader's
	 * monitor, whatever thread removed the task.
	 */
	private void mDoOnRemove(final SynJobTaskInterface synJobTaskInterface,
			final Object... parm) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				synJobTaskInterface.onRemoved(parm);
			}
		});
	}

	/**
	 * 销毁加载器,并清空加载器所管辖的所有任务链和任务,移除监视广播<br>
	 * 被清空的任务将回调onRemoved方法
	 */
	public synchronized void removeAll() {
		// The entries are copied before clearing so the callbacks can run later without touching
		// the map.
		final SynJobTaskInterface[] synJobTaskInterfaces = synJobLineHashMap
				.values().toArray(new SynJobTaskInterface[synJobLineHashMap.size()]);
		synJobLineHashMap.clear();
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				// After this point broadcasts no longer reach this loader.
				context.unregisterReceiver(broadcastReceiver);
				for (SynJobTaskInterface synJobTaskInterface : synJobTaskInterfaces) {
					// Unlike the other removal paths, onRemoved here receives no arguments.
					synJobTaskInterface.onRemoved();
				}
			}
		};
		// From the main thread everything runs at once; from any other thread it is posted to keep
		// unregister and callbacks on the main thread.
		if (Looper.myLooper() != Looper.getMainLooper()){
			handler.post(runnable);
		}else
			runnable.run();
	}

	/**
	 * Returns true whenever the name exists, even if nothing could be started; the lock covers
	 * only the lookup, so onStart runs outside it.
	 */
	private boolean startJobTask(final String jobName, final Object... parm) {
		SynJobTask synJobTask = null;
		synchronized (this) {
			SynJobTaskInterface synJobTaskInterface = synJobLineHashMap
					.get(jobName);
			if (null == synJobTaskInterface)
				return false;
			if (synJobTaskInterface instanceof SynJobTaskLine) {
				SynJobTaskLine synJobTaskLine = (SynJobTaskLine) synJobTaskInterface;
				if (synJobTaskLine.size() == 0)
					return true;
				// A chain always starts from its first task.
				synJobTask = synJobTaskLine.getSynJobTask(0);
			} else if (synJobTaskInterface instanceof SynJobTask) {
				synJobTask = (SynJobTask) synJobTaskInterface;
			} else
				return true;
		}

		mStartSynJobTask(synJobTask, parm);
		return true;
	}

	/**
	 * Finds the successor by instance identity in the line; a lone task has no successor, and a
	 * task already removed from its line finds none, which ends the chain.
	 */
	private void startNextJobTask(final SynJobTask currentSynJobTask,
			final Object... parm) {
		SynJobTask synJobTask = null;
		synchronized (this) {
			SynJobTaskInterface synJobTaskInterface = synJobLineHashMap
					.get(currentSynJobTask.jobName());
			if (null == synJobTaskInterface)
				return;
			if (synJobTaskInterface instanceof SynJobTaskLine) {
				SynJobTaskLine synJobTaskLine = (SynJobTaskLine) synJobTaskInterface;
				synJobTask = synJobTaskLine.getNext(currentSynJobTask);
			} else
				return;
		}
		if (synJobTask != null)
			mStartSynJobTask(synJobTask, parm);
	}

	/**
	 * Chooses the thread for onStart. Example: a UI task reached from a worker is posted to the
	 * handler; a background task reached from the main thread goes to the executor or a new
	 * Thread. A background task reached from a worker runs directly on the calling thread, nested
	 * inside the caller's toNextJob.
	 */
	private void mStartSynJobTask(final SynJobTask synJobTask,
			final Object... parm) {
		if (synJobTask.inUIThread()) {// 如果要求在主线程
			if (Looper.myLooper() != Looper.getMainLooper())
				handler.post(new Runnable() {

					@Override
					public void run() {
						synJobTask.onStart(parm);
					}
				});
			else {
				synJobTask.onStart(parm);
			}
		} else {// 如果要求在子线程里面
			if (Looper.myLooper() != Looper.getMainLooper()) {
				synJobTask.onStart(parm);
			} else {
				Runnable runnable = new Runnable() {

					@Override
					public void run() {
						synJobTask.onStart(parm);
					}
				};
				if (executorService == null)
					new Thread(runnable).start();
				else
					executorService.submit(runnable);
			}
		}
	}
}
