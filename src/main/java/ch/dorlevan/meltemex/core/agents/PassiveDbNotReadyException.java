/*
 * Checked IOException that carries only a message string.
 */
package ch.dorlevan.meltemex.core.agents;

import java.io.IOException;

public class PassiveDbNotReadyException extends IOException {

	public PassiveDbNotReadyException(String msg){
		super(msg);
	}
}
