/*
 * Builder front end for the image AsyncTasks. A factory method wraps a new task in a TaskBuilder,
 * and the caller chains setOnComplete and setOnLoad. execute then copies those callbacks onto the
 * task and starts it with the given strings as parameters. Every Task created here is also an
 * AsyncTask, which the cast in execute relies on.
 */
package com.tellatro.under30.media;

import android.os.AsyncTask;

public class ImageTasks {

    public interface OnComplete{
        /**
         * The result type depends on the task: CheckImage passes a Boolean and the download task
         * passes the saved file path, or null when the download fails.
         */
        public void onComplete(Object result);
    }

    public interface OnLoad{
        public void onLoad(Object progress);
    }

    public interface Task {

        public void setOnComplete(OnComplete onComplete);

        public void setOnLoad(OnLoad onLoad);

    }
    /**
     * Holds the most recently created builder; each factory call replaces it.
     */
    private static TaskBuilder builder;

    public static TaskBuilder checkImage(){
        builder = new TaskBuilder(new CheckImage());
        return builder;
    }

    public static TaskBuilder downloadImageTask(){
        builder = new TaskBuilder(new ImageDownloadFromUrl());
        return builder;
    }

    public static TaskBuilder uploadAssetTask(MediaCreator.Option option){
        builder = new TaskBuilder(new UploadAssetTask(option));
        return builder;
    }

    public static class TaskBuilder{

        OnComplete onComplete;
        OnLoad onLoad;
        Task task;

        public TaskBuilder(Task task){
            this.task = task;
        }

        /**
         * Callbacks are copied at execute time, so setters called afterwards do not reach the
         * running task. As with any AsyncTask, the task can be executed only once.
         */
        public void execute(String ... files){
            this.task.setOnComplete(onComplete);
            this.task.setOnLoad(onLoad);
            ((AsyncTask) task).execute(files);
        }

        public TaskBuilder setOnComplete(OnComplete onComplete){
            this.onComplete = onComplete;
            return this;
        }

        public TaskBuilder setOnLoad(OnLoad onLoad){
            this.onLoad = onLoad;
            return this;
        }
    }

}
