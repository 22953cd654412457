/*
 * SplashThread invokes this callback on its worker thread after the startup work and the minimum
 * splash wait.
 */
package jp.valdefen.webbaseapp;

public interface OnSplashThreadListener {
	/**
	 * SplashThreadが終了した際にコールされるコールバック。
	 */
	public abstract void onFinishSplashThread();
}
