package com.torlelin.lcmt.connect.ui;

import com.torlelin.lcmt.connect.ConnectionListener;
import com.torlelin.lcmt.forms.model.FormListener;

/**
 * The controller of a tool's second login step (such as choosing a domain and project), shown
 * once the tool is connected.
 */
public interface LoginController extends FormListener, ConnectionListener {
}
