package com.drarolia.app;

/**
 * 读屏模块 chrome 的一个可独立刷新零件，由 {@link SdyChromeParts#apply} 统一调度。
 */
interface SdyChromePart {
	/**
	 * Runs on every refresh pass, so it must tolerate repeated calls on the same session.
	 */
	void apply(SdyNativePlayerSession s);
}
