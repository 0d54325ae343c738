package com.melletix.k9.activity.misc;

import android.os.AsyncTask;

/**
 * Common base class for asynchronous tasks which need to persist between
 * configuration changes. It extends AsyncTask<Params, Progress, Result> and
 * implements NonConfigurationInstance.
 * 
 * @param <Params>
 *            look {@link AsyncTask}
 * @param <Progress>
 *            look {@link AsyncTask}
 * @param <Result>
 *            look {@link AsyncTask}
 */
public abstract class ExtendedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> implements
        NonConfigurationInstance
{
}
