package jp.valdefen.libs.sound;

public interface SoundUnLoadTaskCallback {
	/**
	 * SoundUnLoadTask で全スロットの unload が成功したときに UI スレッドで呼ばれる (失敗時は呼ばれない)。
	 */
	void onUnloadSoundSuccess(SoundUnLoadTask soundUnLoader);
}
