package com.torlelin.image.agent.iphone;

/**
 * Touch input in device coordinates, as recorded touches are replayed.
 */
public interface IphoneInputDriver {

	void touchDown(int x, int y);

	void touchUp(int x, int y);

	void touchMove(int x, int y);
}
