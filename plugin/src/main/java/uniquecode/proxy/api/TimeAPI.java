/*
 * Caches the wall-clock time, refreshed every 50 ms by a scheduled task once onEnable runs;
 * getTime returns that cached value, which can lag slightly.
 */
package uniquecode.proxy.api;

import java.util.concurrent.TimeUnit;

import uniquecode.proxy.Main;

public class TimeAPI {

    Main main;
    long time;

    public TimeAPI(Main main) {
        this.main = main;
        this.time = System.currentTimeMillis();
    }

    public void onEnable() {
        main.getServer().getScheduler().buildTask(main, () -> time = System.currentTimeMillis()).repeat(50L, TimeUnit.MILLISECONDS).schedule();
    }

    public long getTime() {
        return time;
    }

}
