package kz.dorrelio.tinysigner.view.main;

import kz.dorrelio.tinysigner.controller.Controller;

/**
 * Window for authentication: no file to show, only the key block and the buttons.
 */
public class AuthView extends DefaultView {

    public AuthView(Controller controller) throws Exception {
        super(controller);
    }

    @Override
    protected void prepareLayouts() {
        layoutSignFilePanel();
        layoutWindow(signFilePanel);
    }
}
