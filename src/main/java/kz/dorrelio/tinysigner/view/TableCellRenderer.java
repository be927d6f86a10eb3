/*
 * Draws signer-table cells. A selected row gets bold black text on a bluish background, and other
 * rows get plain text on the table background. OK and FAILED results are drawn as a centered icon.
 * One component is reused for every cell, so each call resets font, background, border, icon and
 * alignment.
 */
package kz.dorrelio.tinysigner.view;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import kz.dorrelio.tinysigner.entities.SignVerResult;

public class TableCellRenderer extends DefaultTableCellRenderer {
    public TableCellRenderer() {
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The superclass sets the value's text and its default colors first. The unselected branch
        // keeps the foreground it chose.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (isSelected) {
            this.setFont(new Font("Dialog", Font.BOLD, 12));
            this.setForeground(Color.BLACK);
            this.setBackground(new Color(193, 195, 220));
        } else {
            this.setFont(new Font("Dialog", Font.PLAIN, 12));
            this.setBackground(table.getBackground());
        }

        this.setBorder(null);

        try {
            BufferedImage img;
            ImageIcon icon;
            // OK and FAILED are drawn as a centered icon with no text.
            if (value == SignVerResult.OK) {
                // The icon image is read from the classpath on every paint. If reading fails, the
                // exception is printed and the value is still shown as text.
                img = ImageIO.read(this.getClass().getResource("/ok.png"));
                icon = new ImageIcon(img);
                this.setIcon(icon);
                this.setHorizontalAlignment(SwingConstants.CENTER);
                value = null;
            } else if (value == SignVerResult.FAILED) {
                img = ImageIO.read(this.getClass().getResource("/error.png"));
                icon = new ImageIcon(img);
                this.setIcon(icon);
                this.setHorizontalAlignment(SwingConstants.CENTER);
                value = null;
            } else {
                this.setHorizontalAlignment(SwingConstants.LEFT);
                this.setIcon(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Setting the text after the superclass call lets the nulled value leave icon cells with
        // no text.
        this.setText(value != null ? value.toString() : "");
        return this;
    }
}
