package com.welravan.suipai.framework.imageloader;

/**
 * 异步任务，即系统的android.os.AsyncTask（THREAD_POOL_EXECUTOR、executeOnExecutor、Status等都来自它）
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
