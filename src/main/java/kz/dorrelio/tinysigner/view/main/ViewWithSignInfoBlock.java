package kz.dorrelio.tinysigner.view.main;

import java.awt.Component;

import javax.swing.JButton;

import kz.dorrelio.tinysigner.controller.Controller;
import kz.dorrelio.tinysigner.utils.Utils;

/**
 * Window for a file that may hold signatures (PDF, CMS): adds the signatures block, whose button opens
 * the signers dialog.
 */
public class ViewWithSignInfoBlock extends DefaultView {
    // Assigned in prepareLayouts, which runs from the super constructor, so it has no initializer.
    private JButton showSignersButton;

    public ViewWithSignInfoBlock(Controller controller) throws Exception {
        super(controller);
    }

    @Override
    protected void prepareLayouts() {
        showSignersButton = new JButton(Utils.getI18nMessage("view.signatures.show.label"));
        showSignersButton.setEnabled(false);
        showSignersButton.addActionListener(actionEvent -> controller.showSignersInfo());
        layoutGrid(signaturesPanel, new Component[]{showSignersButton});
        layoutFilePanels();
        layoutSignFilePanel();
        layoutWindow(downLoadFilePanel, signaturesPanel, signFilePanel);
    }

    /**
     * The signers dialog needs at least one verified signature, so its button follows the file
     * state only when there is one.
     */
    @Override
    public void changeViewEnableState(boolean state) {
        super.changeViewEnableState(state);
        showSignersButton.setEnabled(state && controller.getModel().getSignVerResults() != null
                && !controller.getModel().getSignVerResults().isEmpty());
    }
}
