package com.sonyericsson.sdkme.session;

import com.sonyericsson.sdkme.common.SimpleNode;
import com.sonyericsson.sdkme.tools.CommandSender;
import com.sonyericsson.sdkme.tools.exception.CommandException;

/**
 * Sends raw query strings over the connection owned by a ProxySession.
 */
public final class ProxyCommand implements java.io.Serializable
{
	private CommandSender tool = null;

	/**
	 * Constructs a command helper that uses the connection of the session.
	 *
	 * @param session the working connection
	 */
	public ProxyCommand(ProxySession session) {
		// The session builds its connection before creating this object, so the captured sender is
		// already set.
		tool = session.getConnection();
	}

	/**
	 * Sends a query through the connection.
	 *
	 * @param query The query to send.
	 * @return The response from the query.
	 * @throws CommandException If the query failed.
	 */
	public SimpleNode query(String query) throws CommandException {
		// Only the query text is sent, with no arguments and no listener.
		return tool.send(query, null, null);
	}
}
