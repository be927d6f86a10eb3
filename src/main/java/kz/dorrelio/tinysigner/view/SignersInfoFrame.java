/*
 * Shows a dialog that lists every signature verification result from the controller's model, with
 * the file name at the top and a details table for the chosen signer below it. The signer table is
 * filled once while the dialog is built. Each row holds a name, a date and the total result
 * object, and the custom renderer draws that result as an icon. Selecting a row clears the
 * details, then fills them from the matching result's operation-to-result map. After layout the
 * dialog selects the first row itself, so details show as soon as it opens.
 */
package kz.dorrelio.tinysigner.view;

import java.awt.Font;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.util.EventObject;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import kz.dorrelio.tinysigner.controller.Controller;
import kz.dorrelio.tinysigner.entities.AdditionalSignInfo;
import kz.dorrelio.tinysigner.entities.SignVerResult;
import kz.dorrelio.tinysigner.utils.Utils;

/**
 * Modal or modeless dialog, decided by the caller, whose content is fixed at construction; later
 * changes to the model are not reflected.
 */
public class SignersInfoFrame extends JDialog {
    /**
     * Source of the file name and the verification results. The results list is read during
     * construction and read again on every selection change, so it is assumed not to change while
     * the dialog is open.
     */
    private Controller controller;

    private JButton closeBtn;
    private JScrollPane signersScrollPane;
    private JScrollPane signDetailScrollPane;
    private JPanel signDetailInfo;
    private JTable signDetailTable;
    private JPanel signersPanel;
    private JTable signersTable;
    private JLabel fileNameLabel;
    private JLabel fileNameTextLabel;

    /**
     * Builds and lays out all components at once. The model must already hold at least one result,
     * because construction ends by selecting row 0.
     */
    public SignersInfoFrame(Controller controller, Frame parent, boolean modal) {
        super(parent, modal);
        this.controller = controller;
        this.initComponents();
    }

    private void initComponents() {
        this.setTitle(Utils.getI18nMessage("view.signatures.in.file"));
        this.signersPanel = new JPanel();
        this.signersScrollPane = new JScrollPane();
        // Returning false blocks editing, whether started by double-click or by typing, while row
        // selection still works.
        this.signersTable = new JTable() {
            @Override
            public boolean editCellAt(int row, int column, EventObject e) {
                return false;
            }
        };
        this.signDetailInfo = new JPanel();
        this.signDetailScrollPane = new JScrollPane();
        this.signDetailTable = new JTable();
        this.closeBtn = new JButton();
        this.fileNameLabel = new JLabel();
        this.fileNameTextLabel = new JLabel();

        fileNameLabel.setText(Utils.getI18nMessage("view.file.name.label"));

        fileNameTextLabel.setText(controller.getModel().getFileName());
        fileNameTextLabel.setFont(new Font("Tahoma", Font.BOLD, 11));

        // Closing releases the dialog rather than hiding it.
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.signersPanel.setBorder(BorderFactory.createTitledBorder(Utils.getI18nMessage("view.signers.in.file2")));
        this.signersTable.setBorder(null);
        // One row per result with three columns: name, date and total result. The result is stored
        // as the SignVerResult object itself, not as text, so the renderer can compare it to OK or
        // FAILED and the selection listener can cast it back.
        Object[][] data = new Object[controller.getModel().getSignVerResults().size()][3];

        int i = 0;
        for (AdditionalSignInfo signInfo : controller.getModel().getSignVerResults()) {
            data[i][0] = signInfo.getName();
            data[i][1] = signInfo.getDate();
            data[i][2] = signInfo.getTotalResult();

            i++;
        }

        this.signersTable.setModel(new DefaultTableModel(data, new String[]{Utils.getI18nMessage("view.signer.in.file"),
                                           Utils.getI18nMessage("view.sign.date"), Utils.getI18nMessage("view.sign.result")}));
        this.signersTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.signersTable.setBorder(null);
        this.signersTable.setShowGrid(true);
        this.signersTable.setShowHorizontalLines(true);
        this.signersTable.setShowVerticalLines(false);
        this.signersTable.setRowHeight(19);
        // DefaultTableModel reports Object as every column's class, so this renderer draws all
        // three columns.
        this.signersTable.setDefaultRenderer(Object.class, new TableCellRenderer());

        // The fractions 0.6, 0.2 and 0.2 become preferred widths of 6000, 2000 and 2000. Only
        // their ratio matters once the table sizes its columns to the available width.
        setWidthAsPercentages(signersTable, 0.6, 0.2, 0.2);

        // With header dragging off, users cannot change the column ratio.
        this.signersTable.getTableHeader().setResizingAllowed(false);

        this.signersScrollPane.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        this.signersScrollPane.setViewportBorder(null);
        this.signersScrollPane.setViewportView(this.signersTable);
        boolean showBin = false;
        for (AdditionalSignInfo signVerResult : controller.getModel().getSignVerResults()) {
            // The assignment inside the condition keeps the outcome of the latest check. The loop
            // stops at the first result that has a key equal to the localized "bin" message, so
            // showBin ends true only if such a result exists.
            if (showBin = signVerResult.getOperationToResult().containsKey(Utils.getI18nMessage("bin"))) {
                break;
            }
        }

        // A BIN row in any signature's details needs a taller details panel
        int panelHeight;
        GroupLayout.Alignment alignment;
        // With that entry present, the details area's preferred height becomes 213 instead of 172.
        // The file name labels then line up by their leading edges rather than by text baseline.
        if (showBin) {
            panelHeight = 213;
            alignment = Alignment.LEADING;
        } else {
            panelHeight = 172;
            alignment = Alignment.BASELINE;
        }

        this.signDetailTable.setRowHeight(20);
        // A disabled table takes no selection or editing, so the details are read-only.
        this.signDetailTable.setEnabled(false);
        this.signDetailTable.setShowGrid(true);
        this.signDetailTable.setShowVerticalLines(false);
        this.signDetailTable.setShowHorizontalLines(true);
        // The viewport size is copied from the table before it has any rows.
        this.signDetailTable.setPreferredScrollableViewportSize(signDetailTable.getPreferredSize());
        // Without a header, the placeholder column names "1" and "2" set by the model are never
        // shown.
        this.signDetailTable.setTableHeader(null);
        this.signDetailScrollPane.setViewportView(this.signDetailTable);

        this.signDetailScrollPane.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        this.signDetailScrollPane.setViewportBorder(null);
        // The scroll pane, its viewport, the table and the default renderer are all non-opaque, so
        // the titled panel's background shows through the details.
        this.signDetailScrollPane.setOpaque(false);
        this.signDetailScrollPane.getViewport().setOpaque(false);
        this.signDetailTable.setOpaque(false);
        ((DefaultTableCellRenderer) this.signDetailTable.getDefaultRenderer(Object.class)).setOpaque(false);

        GroupLayout signersPanelLayout = new GroupLayout(this.signersPanel);
        this.signersPanel.setLayout(signersPanelLayout);
        signersPanelLayout.setHorizontalGroup(signersPanelLayout.createParallelGroup(Alignment.LEADING)
                                          .addGroup(Alignment.TRAILING, signersPanelLayout.createSequentialGroup()
                                                                                .addGap(8, 8, 8)
                                                                                .addComponent(this.signersScrollPane)));
        signersPanelLayout.setVerticalGroup(signersPanelLayout.createParallelGroup(Alignment.LEADING)
                                      .addComponent(this.signersScrollPane, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 123, Short.MAX_VALUE));
        this.signDetailInfo.setBorder(BorderFactory
                .createTitledBorder(Utils.getI18nMessage("view.sign.verifying.details")));
        GroupLayout signDetailInfoLayout = new GroupLayout(this.signDetailInfo);
        this.signDetailInfo.setLayout(signDetailInfoLayout);
        signDetailInfoLayout.setHorizontalGroup(signDetailInfoLayout.createParallelGroup(Alignment.LEADING)
                                                        .addGroup(Alignment.TRAILING, signDetailInfoLayout.createSequentialGroup()
                                                                                              .addGap(8, 8, 8)
                                                                                              .addComponent(this.signDetailScrollPane, GroupLayout.DEFAULT_SIZE, 703, Short.MAX_VALUE)));
        // The details scroll pane's preferred height is panelHeight, and it may grow without
        // limit. The vertical layout gives this panel the spare space.
        signDetailInfoLayout.setVerticalGroup(signDetailInfoLayout.createParallelGroup(Alignment.LEADING)
                                                      .addGroup(Alignment.TRAILING, signDetailInfoLayout.createSequentialGroup()
                                                                                            .addContainerGap()
                                                                                            .addComponent(this.signDetailScrollPane, GroupLayout.DEFAULT_SIZE, panelHeight, Short.MAX_VALUE)));
        this.closeBtn.setText(Utils.getI18nMessage("view.close.label"));
        GroupLayout layout = new GroupLayout(this.getContentPane());
        this.getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                          .addContainerGap()
                                                          .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                                                            .addComponent(this.signDetailInfo, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                            .addComponent(this.signersPanel, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                            .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                                                                                                                 .addGap(0, 0, Short.MAX_VALUE)
                                                                                                                 .addComponent(this.closeBtn, GroupLayout.PREFERRED_SIZE, 107, GroupLayout.PREFERRED_SIZE))
                                                                            .addGroup(layout.createSequentialGroup().addGap(9,9,9)
                                                                                    .addComponent(fileNameLabel, GroupLayout.PREFERRED_SIZE, 52, GroupLayout.PREFERRED_SIZE)
                                                                                    .addPreferredGap(ComponentPlacement.RELATED)
                                                                                    .addComponent(fileNameTextLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                                                          .addContainerGap()));
        // Top to bottom: the file name row, the signer panel at its preferred height, the
        // stretchable details panel, then the close button. The alignment chosen earlier applies
        // only to the file name row.
        layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING)
                                      .addGroup(layout.createSequentialGroup()
                                                        .addGap(14, 14, 14)
                                                        .addGroup(layout.createParallelGroup(alignment)
                                                                          .addComponent(fileNameLabel)
                                                                          .addComponent(fileNameTextLabel))
                                                        .addGap(10, 10, 10)
                                                        .addComponent(this.signersPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                        .addPreferredGap(ComponentPlacement.RELATED)
                                                        .addComponent(this.signDetailInfo, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                        .addPreferredGap(ComponentPlacement.RELATED)
                                                        .addComponent(this.closeBtn)
                                                        .addGap(10, 10, 10)));
        // Runs on every selection change, including the one at the end of construction.
        this.signersTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent listSelectionEvent) {
                // The details are cleared first, so a failed match or an empty selection never
                // leaves the previous signer's data visible.
                clearSignInfoTable();
                // A cleared selection leaves the details empty.
                if (signersTable.getSelectedRow() == -1) {
                    return;
                }
                AdditionalSignInfo currentSignInfo = null;
                for (AdditionalSignInfo signVerResult : controller.getModel().getSignVerResults()) {
                    // The selected row's name, date and result are read on each pass. A result
                    // matches when the name is equal, the date is equal or both are null, and the
                    // total result is the same constant. Two results with identical values in all
                    // three always resolve to the first one in the list.
                    String name = (String) signersTable.getValueAt(signersTable.getSelectedRow(), 0);
                    String date = (String) signersTable.getValueAt(signersTable.getSelectedRow(), 1);
                    SignVerResult result = (SignVerResult) signersTable.getValueAt(signersTable.getSelectedRow(), 2);
                    if (signVerResult.getName().equals(name) &&
                                Objects.equals(signVerResult.getDate(), date) &&
                                signVerResult.getTotalResult() == result) {
                        currentSignInfo = signVerResult;
                        break;
                    }
                }
                // When nothing matches, the details stay as the single blank row left by the
                // clear.
                if (currentSignInfo != null) {
                    prepareSignInfoTable(currentSignInfo);
                }
            }
        });

        // Sending WINDOW_CLOSING routes the button through the same path as the title-bar close,
        // so DISPOSE_ON_CLOSE and any window listeners apply.
        this.closeBtn.addActionListener(evt ->
                this.dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING)));
        // pack sizes the dialog from the layout's preferred sizes. A null relative component
        // centers it on the screen.
        this.pack();
        this.setLocationRelativeTo(null);

        // The selection listener is already registered, so this fills the details for the first
        // signer. With no results there is no row 0, and the call throws IllegalArgumentException.
        this.signersTable.setRowSelectionInterval(0, 0);
    }

    /**
     * Replaces the details model with one row of two null cells rather than with an empty model,
     * then repaints both tables.
     */
    private void clearSignInfoTable() {
        this.signDetailTable.setModel(new DefaultTableModel(new Object[][]{{null, null}}, new String[]{"1", "2"}));
        this.signDetailTable.repaint();
        signersScrollPane.updateUI();
    }

    /**
     * Builds one row per map entry, in the map's iteration order. A SignVerResult value is shown
     * through getResult(). Any other value is passed through as is and drawn by the default
     * renderer, since the icon renderer is installed only on the signer table.
     */
    private void prepareSignInfoTable(AdditionalSignInfo currentSignInfo) {
        Map<String, Object> operationToResult = currentSignInfo.getOperationToResult();
        Object[][] data = new Object[operationToResult.size()][2];

        int i = 0;
        Iterator<Map.Entry<String, Object>> iterator = operationToResult.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, Object> pair = iterator.next();
            data[i][0] = pair.getKey();
            if (pair.getValue() instanceof SignVerResult) {
                data[i][1] = ((SignVerResult) pair.getValue()).getResult();
            } else {
                data[i][1] = pair.getValue();
            }
            ++i;
        }

        this.signDetailTable.setModel(new DefaultTableModel(data, new String[]{"1", "2"}));
    }

    /**
     * Each fraction is scaled by 10000 and truncated to an int, for example 0.6 becomes 6000.
     * Columns beyond the array keep their width, and an array longer than the column count makes
     * getColumn throw.
     */
    private static void setWidthAsPercentages(JTable table, double... percentages) {
        final double factor = 10000;

        TableColumnModel model = table.getColumnModel();
        for (int columnIndex = 0; columnIndex < percentages.length; columnIndex++) {
            TableColumn column = model.getColumn(columnIndex);
            column.setPreferredWidth((int) (percentages[columnIndex] * factor));
        }
    }
}
