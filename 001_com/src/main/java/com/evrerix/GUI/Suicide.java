package com.evrerix.GUI;

/**
 * Ends the program once its last window is gone: creating one starts a thread that exits the
 * JVM, so the caller's event thread is not held up.
 */
public class Suicide extends Thread {
	public Suicide() {
		super("Suicide");
		start();
	}
	
	@Override
	public void run() {
		System.exit(0);
	}
}
