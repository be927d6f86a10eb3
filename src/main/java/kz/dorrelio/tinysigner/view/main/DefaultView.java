package kz.dorrelio.tinysigner.view.main;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JPanel;

import kz.dorrelio.tinysigner.controller.Controller;

/**
 * Window for signing a file: the file block, the key block and the buttons.
 */
public class DefaultView extends AbstractView {

    public DefaultView(Controller controller) throws Exception {
        super(controller);
    }

    @Override
    protected void prepareLayouts() {
        layoutFilePanels();
        layoutSignFilePanel();
        layoutWindow(downLoadFilePanel, signFilePanel);
    }

    /**
     * File name and progress, with the open-file button beside the name.
     */
    protected void layoutFilePanels() {
        openFilePanel.add(openFileBtn);
        layoutGrid(downLoadFilePanel,
                new Component[]{fileNameLabel, fileNameTextLabel, openFilePanel},
                new Component[]{downloadedLabel, downloadedTextLabel});
    }

    /**
     * Storage, key path, password, key choice and the chosen key's owner and validity.
     */
    protected void layoutSignFilePanel() {
        layoutGrid(signFilePanel,
                new Component[]{chooseContainerLabel, containerComboBox, loadStorageButton},
                new Component[]{keyPathLabel, selectContainer, selectKeyButton},
                new Component[]{keyStoragePasswordLabel, keyStoragePassword, openBtn},
                new Component[]{keyChooseLabel, keyChooseComboBox},
                new Component[]{keyOwnerLabel, keyOwnerTextLabel},
                new Component[]{keyValidDateLabel, keyValidDateTextLabel});
    }

    /**
     * Product block on top, the given blocks below it, then Cancel and Sign.
     */
    protected void layoutWindow(Component... blocks) {
        layoutGrid(productInfoPanel, new Component[]{productLogoLabel, copyrightLabel, productVersionLabel});
        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonsPanel.add(cancelBtn);
        buttonsPanel.add(signBtn);
        List<Component[]> rows = new ArrayList<>();
        rows.add(new Component[]{productInfoPanel});
        for (Component block : blocks) {
            rows.add(new Component[]{block});
        }
        rows.add(new Component[]{buttonsPanel});
        layoutGrid(getContentPane(), rows.toArray(new Component[0][]));
    }

    /**
     * Lays the rows out in columns with GroupLayout; a short row leaves its last columns empty.
     * The second column gives way when a first-column label widens (the storage type shown in
     * place of the key path), so the window, packed once, keeps every control inside.
     */
    protected static void layoutGrid(Container container, Component[]... rows) {
        GroupLayout layout = new GroupLayout(container);
        container.setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        GroupLayout.SequentialGroup horizontalGroup = layout.createSequentialGroup();
        int columns = Arrays.stream(rows).mapToInt(row -> row.length).max().orElse(0);
        for (int column = 0; column < columns; column++) {
            GroupLayout.ParallelGroup columnGroup = layout.createParallelGroup(Alignment.LEADING);
            for (Component[] row : rows) {
                if (column < row.length) {
                    columnGroup.addComponent(row[column], column == 1 ? 0 : GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE);
                }
            }
            horizontalGroup.addGroup(columnGroup);
        }
        GroupLayout.SequentialGroup verticalGroup = layout.createSequentialGroup();
        for (Component[] row : rows) {
            GroupLayout.ParallelGroup rowGroup = layout.createParallelGroup(Alignment.CENTER);
            for (Component component : row) {
                rowGroup.addComponent(component);
            }
            verticalGroup.addGroup(rowGroup);
        }
        layout.setHorizontalGroup(horizontalGroup);
        layout.setVerticalGroup(verticalGroup);
    }
}
