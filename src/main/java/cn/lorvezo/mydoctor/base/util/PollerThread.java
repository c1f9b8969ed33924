/*
 * Looper thread that installs loader.pollerHandler; each message it gets sends one queued task to
 * the thread pool, then blocks on taskSemaphore until a task releases it.
 */
package cn.lorvezo.mydoctor.base.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 后台轮询线程,从任务队列中获取任务并执行
 */
class PollerThread extends Thread{

    ImageLoader loader;

    @Override
    public void run(){

        Looper.prepare();

        loader.pollerHandler = new Handler(){
            @Override
            public void handleMessage(Message message){
                loader.threadPool.execute(loader.takeTask());
                try{
                    loader.taskSemaphore.acquire();
                }catch (InterruptedException e){
                }
            }
        };

        // Signals handlerReady only after pollerHandler is assigned.
        loader.handlerReady.release();

        Looper.loop();

    }

}
