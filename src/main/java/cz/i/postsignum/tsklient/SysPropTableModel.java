/*
 * Read-only table model listing a fixed set of Java system properties. Column 0 shows a localized
 * description, and column 1 shows the property's value, read from System.getProperty on every cell
 * request. Row and column counts come from the props and COL_NAMES arrays, so adding a row means
 * adding one name/description pair. setupTable sets preferred widths on a table already built with
 * this model.
 */
package cz.i.postsignum.tsklient;

import cz.i.postsignum.tsklient.util.I18n;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * Model dat pro JTable zobrazující systémové vlastnosti.
 *
 */
public class SysPropTableModel
extends AbstractTableModel {

    public String getColumnName(int col) {
        return COL_NAMES[col];
    }

    public int getRowCount() {
        return props.length;
    }

    public int getColumnCount() {
        return COL_NAMES.length;
    }

    /**
     * Each props row is {property name, description}. Column 0 returns the description, and any
     * other column reads the property, giving "" when it is unset. Example: row 0, column 1 gives
     * the running JVM's java.version.
     */
    public Object getValueAt(int row, int col) {
         String[] aPropNameComment = props[row];
         if(col==0) return aPropNameComment[1];
         else return System.getProperty(aPropNameComment[0], "");

    }

   /**
    * No cell is editable, and setValueAt below ignores any value passed to it.
    */
   public boolean isCellEditable(int row, int col)
            { return false; }
    public void setValueAt(Object value, int row, int col) {
    }


    /* jména sloupců v jtable */
    private static final String[] COL_NAMES = {
       I18n.getMessages().getString("TX_SYSPROP_TMOD_PROP"),
       I18n.getMessages().getString("TX_SYSPROP_TMOD_VALUE"),
    };

        /** Jména systémových properties a jejich komentáře. */
    private static final String[][] props = {

        {"java.version", I18n.getMessages().getString("TX_SYSPROP_TMOD_JAVAVERSION")},
        {"java.vendor", I18n.getMessages().getString("TX_SYSPROP_TMOD_JAVAVENDOR")},
        {"java.vendor.url", I18n.getMessages().getString("TX_SYSPROP_TMOD_JAVAURL")},
        {"java.home", I18n.getMessages().getString("TX_SYSPROP_TMOD_JAVAHOME")},
        {"java.vm.specification.version", I18n.getMessages().getString("TX_SYSPROP_TMOD_JAVAVMSPEC")},
        {"java.vm.specification.vendor", I18n.getMessages().getString("TX_SYSPROP_TMOD_JAVAVMSPECVENDOR")},
        {"java.vm.specification.name", I18n.getMessages().getString("TX_SYSPROP_TMOD_JAVAVMSPECNAME")},
        {"java.vm.version", I18n.getMessages().getString("TX_SYSPROP_TMOD_JAVAVMVERSION")},
        {"java.vm.vendor", I18n.getMessages().getString("TX_SYSPROP_TMOD_JAVAVMVENDOR")},
        {"java.vm.name",  I18n.getMessages().getString("TX_SYSPROP_TMOD_JAVAVMNAME")},
        {"java.specification.version", I18n.getMessages().getString("TX_SYSPROP_TMOD_JAVASPECVERSION")},
        {"java.specification.vendor", I18n.getMessages().getString("TX_SYSPROP_TMOD_JAVASPECVENDOR")},
        {"java.specification.name", I18n.getMessages().getString("TX_SYSPROP_TMOD_JAVASPECNAME")},

    };

   /**
    * col_sizes must not be longer than the table's column count. Column 0 gets 100 and column 1
    * gets 80.
    */
   public void setupTable(JTable aJTable) {
     TableColumn aColumn = null;
     int[] col_sizes = {100, 80};
     for(int i=0; i < col_sizes.length; i++) {
       aColumn = aJTable.getColumnModel().getColumn(i);
       aColumn.setPreferredWidth(col_sizes[i]);
     }
   } // setupTable
}
