package com.sonyericsson.sdkme.tools;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.List;

import org.xml.sax.SAXException;

import com.sonyericsson.sdkme.common.XmlNode;
import com.sonyericsson.sdkme.session.ProxySession;
import com.sonyericsson.sdkme.tools.exceptions.CommandException2;
import com.sonyericsson.sdkme.tools.exceptions.CommandException3;
import com.sonyericsson.sdkme.tools.exceptions.InstallException2;

/** Runs commands on proxy on handset and forwards replies back. */
public final class CommandInterpreter {

  /** Holds TCP/IP connection object. */
  private ProxySession engine = null;

  /** Holds handle to ToolAssistant object. */
  private ToolAssistant assistant = null;

  /**
   * Sets up a connection to proxy on handset using the
   * information provided by ToolAssistant.
   *
   * @param toolAssistant pointer to ToolAssistant parent.
   */
  public CommandInterpreter(ToolAssistant toolAssistant) {
    assistant = toolAssistant;
    // The session is built from the same assistant that receives log output, so both share one
    // configuration.
    engine = new ProxySession(toolAssistant);
  }

  /**
   * Runs all commands in argument.
   *
   * @param commands list of command strings.
   * @return XML string consisting of return values from all execute commands.
   */
  public final String runScript(List commands) throws CommandException2,
      CommandException3, InstallException2 {
    // All commands in the list run through one InstallsEngine, and its outputs come back as one
    // XML string.
    InstallsEngine ie = engine.getInstalls();
    String output = ie.runAll(commands);

    return output;
  }

  /**
   * Asks underlying ProxySession to close the TCP/IP connection.
   */
  public final void close() {
    engine.closeSocket();
  }

  /**
   * Returns underlying socket.
   */
  public final Socket getSocket() {
    return engine.getSocket();
  }


  /** Wait for next response on open socket.
   *
   * @return xmlnode with contents of response or error message.
   */
  public final XmlNode getResponse() throws SAXException {
    XmlNode response = engine.readResponse();
    return response;
  }

  /**
   * Forwards a command to the proxy.
   *
   * @param command command token for proxy.
   * @param args list of arguments to command, if applicable.
   * @return result from command in form of XmlNode object.
   */
  public final XmlNode runCommand(
      final String command, final List args, final ToolListener listener) throws CommandException2 {
    // Logged at level 1 before dispatch, so unknown commands are logged too.
    assistant.log("CommandInterpreter.runCommand: command=" + command, 1);

    // Stays null for an unknown command, or when a per-suite command gets no uid. Callers must
    // handle a null result.
    XmlNode result = null;
    // Command names match case-insensitively. This group is sent to the proxy as is, with args
    // unchanged.
    if (command.equalsIgnoreCase("about")
        || command.equalsIgnoreCase("memory")
        || command.equalsIgnoreCase("storage")
        || command.equalsIgnoreCase("starttck")
        || command.equalsIgnoreCase("startoldtck")
        || command.equalsIgnoreCase("bearer")
        || command.equalsIgnoreCase("monitor")) {

      result = engine.sendCommand(command, args);
    } else if (command.equalsIgnoreCase("gc")) {
      Commander c = engine.getCommands();
      result = c.execute(command);
    } else if (command.equalsIgnoreCase("pauseall")) {
      InstallsEngine midlets = engine.getInstalls();
      result = midlets.pauseAll();
    } else if (command.equalsIgnoreCase("pause")) {
      // The uid is taken out of args, so the list passed on no longer holds it. This also changes
      // the caller's list.
      String uid = null;
      if (args != null && args.size() > 0) {
        uid = (String) args.remove(0);
      }
      if (uid != null) {
        InstallsEngine midlets = engine.getInstalls();
        result = midlets.selectSuite(uid).pause(args);
      }
    } else if (command.equalsIgnoreCase("resumeall")) {
      InstallsEngine midlets = engine.getInstalls();
      result = midlets.resumeAll();
    } else if (command.equalsIgnoreCase("resume")) {
      String uid = null;
      if (args != null && args.size() > 0) {
        uid = (String) args.remove(0);
      }
      if (uid != null) {
        InstallsEngine midlets = engine.getInstalls();
        result = midlets.selectSuite(uid).start(args);
      }
    } else if (command.equalsIgnoreCase("stopall")) {
      InstallsEngine midlets = engine.getInstalls();
      result = midlets.stopAll();
    } else if (command.equalsIgnoreCase("stop")) {
      // Unlike pause and resume, the uid is only read here. The full list, uid first, goes to
      // stop.
      String uid = null;
      if (args != null && args.size() > 0) {
        uid = (String)args.get(0);
      }
      if (uid != null) {
        InstallsEngine midlets = engine.getInstalls();
        result = midlets.stop(args);
      }
    } else if (command.equalsIgnoreCase("removeall")) {
      InstallsEngine midlets = engine.getInstalls();
      result = midlets.removeAll();
    } else if (command.equalsIgnoreCase("remove")) {
      // As with stop, the uid stays at index 0 of the list passed on.
      String uid = null;
      if (args != null && args.size() > 0) {
        uid = (String)args.get(0);
      }
      if (uid != null) {
        InstallsEngine midlets = engine.getInstalls();
        result = midlets.remove(args);
      }
    } else if (command.equalsIgnoreCase("rmsdeleteall")) {
      InstallsEngine midlets = engine.getInstalls();
      result = midlets.rmsDeleteAll();
    } else if (command.equalsIgnoreCase("rmsdelete")) {
      String uid;
      // args must be non-null with at least one element; there is no size check here.
      if ((uid = (String)args.get(0)) != null) {
        InstallsEngine midlets = engine.getInstalls();
        result = midlets.getSuite(uid).deleteRms();
      }
    } else if (command.equalsIgnoreCase("midlets")) {
      InstallsEngine midlets = engine.getInstalls();
      result = midlets.midlets(args);
    } else if (command.equalsIgnoreCase("details")) {
      // args must be non-null and non-empty. The uid picks the suite whose details are fetched.
      String uid = (String) args.get(0);
      InstallsEngine midlets = engine.getInstalls();
      result = midlets.getSuite(uid).getDetails();
    } else if (command.equalsIgnoreCase("instances")) {
      InstallsEngine midlets = engine.getInstalls();
      result = midlets.instances(args);
    } else if (command.equalsIgnoreCase("start")) {
      // Removes the uid from the caller's list. The Suite then puts its own vendor at index 0.
      String uid = (String) args.remove(0);
      InstallsEngine midlets = engine.getInstalls();
      result = midlets.getSuite(uid).start(args);
    } else if (command.equalsIgnoreCase("profile")) {
      // Same rule as start, but the listener is passed on so it receives progress events.
      String uid = (String) args.remove(0);
      InstallsEngine midlets = engine.getInstalls();
      result = midlets.getSuite(uid).startProfile(args, listener);
    } else if (command.equalsIgnoreCase("install")) {
      InstallsEngine midlets = engine.getInstalls();
      result = midlets.install(args);
    }

    return result;
  }

  /**
   * Forwards a command to the handset.
   *
   * @param command command token for proxy.
   * @param args list of arguments to command, if applicable.
   * @return result from command in form of XmlNode object.
   */
  public final XmlNode runHandsetCommand(
      final String command, final List args) throws CommandException2, IOException {

    // Only "start" yields a result. Every other recognised or unknown command returns null.
    XmlNode result = null;
    if (command.equalsIgnoreCase("about")
        || command.equalsIgnoreCase("memory")
        || command.equalsIgnoreCase("storage")
        || command.equalsIgnoreCase("gc")) {
      // Don't do anything.

    } else if (command.equalsIgnoreCase("stop")) {
    } else if (command.equalsIgnoreCase("pause")) {
    } else if (command.equalsIgnoreCase("resume")) {
    } else if (command.equalsIgnoreCase("remove")) {
      // For remove and rmsdelete, args must hold at least one element or get(0) throws.
      String name = (String) args.get(0);
      if (name.equals("*")) {
      }
    } else if (command.equalsIgnoreCase("rmsdelete")) {
      String name = (String) args.get(0);
      if (name.equals("*")) {
      }
    } else if (command.equalsIgnoreCase("midlets")
        || command.equalsIgnoreCase("details")
        || command.equalsIgnoreCase("instances")) {
    } else if (command.equalsIgnoreCase("start")) {//install
      // Removes the first argument. The install call then inserts the suite's vendor at index 0
      // and waits for the reply.
      String archiveOnDevice = (String) args.remove(0);
      InstallsEngine midlets = engine.getInstalls();
      result = midlets.getSuite(archiveOnDevice).install(args);
    }
    return result;
  }

  /**
   * Runs all commands in argument, and notifies given ToolListener of install
   * events.
   *
   * @param args list of command strings.
   * @param listener listener to be notified of events.
   * @return XML string consisting of return values from all execute commands.
   */
  public final String runScriptWithListener(List args, ToolListener listener)
      throws CommandException2, CommandException3, InstallException2 {

    // Same as runScript, but the listener is given install events while the list runs.
    InstallsEngine ie = engine.getInstalls();
    String output = ie.runAll(args, listener);

    return output;
  }

  /**
   * Forwards call to ProxySession object.
   *
   * @see ProxySession
   */
  public final InputStream getInputStream() {
    return engine.getInputStream();
  }
}
