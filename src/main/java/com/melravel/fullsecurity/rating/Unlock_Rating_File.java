/*
 * Callback for the rating dialog's buttons: action 1 confirm, 2 cancel.
 */
package com.melravel.fullsecurity.rating;

public interface Unlock_Rating_File {
	public void onAction(int action, Unlock_Rating dialog);
}
