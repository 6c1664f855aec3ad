/*
 * Lifecycle contract of three argument-less hooks: load, enable and disable.
 */
package uniquecode.proxy;

public interface InitializerClass {

    void onLoad();

    void onEnable();

    void onDisable();
}
