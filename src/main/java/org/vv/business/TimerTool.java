/*
 * Single shared countdown of seconds, driven by its own thread. beginTimeTask starts a loop that
 * reports the remaining count to the TimeListener, sleeps a second and decrements. On reaching
 * zero it calls timeout and stops itself through pauseTime. The loop runs only while blinker still
 * points at its thread, so pauseTime or a new beginTimeTask ends the old loop, and the listener
 * must be set before starting.
 */
package org.vv.business;

public class TimerTool {
    private static TimerTool timerTool;
    private volatile int totalTime;
    private volatile Thread blinker;
    private TimeListener timeListener;

    private TimerTool(){}

    public static TimerTool getInstance(){
        if (timerTool == null){
            timerTool = new TimerTool();
        }
        return timerTool;
    }

    public synchronized void setTotalTime(int time){
        this.totalTime = time;
    }

    public int getSurplusTime(){
        return totalTime;
    }

    public synchronized void addTime(int delta){
        totalTime += delta;
    }

    public void setTimeListener(TimeListener listener){
        timeListener = listener;
    }

    public void beginTimeTask(){
        blinker = new Thread(new Runnable() {
            public void run() {
                System.out.println("新线程计时开始");
                Thread thisThread = Thread.currentThread(); //获取对线程对象的引用
                while (blinker == thisThread) {
                    // The count is reported before the decrement: starting at 3, the listener sees
                    // 3, 2, 1, and timeout follows after the third second.
                    timeListener.timePerTarget(totalTime);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        System.out.println("线程终止");
                    }
                    // The count still drops after an interrupted sleep, but a stopped timer does
                    // not time out.
                    synchronized (TimerTool.this) {
                        totalTime--;
                    }
                    if (totalTime <= 0 && blinker == thisThread){
                        timeListener.timeout();
                        pauseTime();
                    }
                }
            }
        });
        blinker.start();
    }


    public void pauseTime() {
        Thread moribund = blinker;
        blinker = null;
        if (moribund != null)
            moribund.interrupt();
    }


    public interface TimeListener{
        void timePerTarget(int times);
        void timeout();
    }
}
