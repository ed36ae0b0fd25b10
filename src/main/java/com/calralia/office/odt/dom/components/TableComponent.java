/*
 * Exposes a table model as a component whose children are the Row nodes of the table's content,
 * and converts table and column formatting to and from JSON attributes. Incoming attributes set
 * the table style and, through a tableGrid array, rebuild the column list with one automatic
 * column-width style per entry. Outgoing attributes read those styles back and recompute the grid
 * and the total width. insertRows, insertColumn and deleteColumns edit row and cell nodes
 * directly, finding cells by their grid positions and keeping the column list in step with the
 * grid. All methods work on the Table cached when the component is built.
 */
package com.calralia.office.odt.dom.components;

import com.calralia.office.odf.DLList;
import com.calralia.office.odf.DLNode;
import com.calralia.office.odf.Styles;
import com.calralia.office.odt.dom.Cell;
import com.calralia.office.odt.dom.Column;
import com.calralia.office.odt.dom.Row;
import com.calralia.office.odt.dom.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.odftoolkit.odfdom.component.OdfOperationDocument;
import org.odftoolkit.odfdom.dom.OdfDocumentNamespace;
import org.odftoolkit.odfdom.dom.element.OdfStylableElement;
import org.odftoolkit.odfdom.dom.element.style.StyleStyleElement;
import org.odftoolkit.odfdom.dom.element.style.StyleTableColumnPropertiesElement;
import org.odftoolkit.odfdom.dom.element.table.TableTableColumnElement;
import org.odftoolkit.odfdom.dom.element.table.TableTableElement;
import org.odftoolkit.odfdom.dom.style.props.OdfStylePropertiesSet;
import org.odftoolkit.odfdom.pkg.OdfFileDom;
import org.xml.sax.SAXException;

public class TableComponent extends Component {

    /**
     * Field initializers run after the superclass constructor returns, so getObject() is called
     * once the component has been set up with its node.
     */
    final Table table = (Table) getObject();

    public TableComponent(ComponentContext parentContext, DLNode<Object> tableNode, int componentNumber) {
        super(parentContext, tableNode, componentNumber);
    }

    @Override
    public Component getNextChildComponent(ComponentContext previousChildContext, Component previousChildComponent) {
        // Row numbers continue from the previous row's next component number, so the first row
        // found gets 0.
        int nextComponentNumber = previousChildComponent != null ? previousChildComponent.getNextComponentNumber() : 0;

        // Scanning starts after the previous child's node, or at the table's first content node;
        // any node that is not a Row is skipped, and null means no row follows.
        for (DLNode<Object> nextNode = previousChildContext != null ? previousChildContext.getNode().next : ((Table) getObject()).getContent().getFirstNode(); nextNode != null; nextNode = nextNode.next) {
            if (nextNode.getObject() instanceof Row)
                return new RowComponent(this, nextNode, nextComponentNumber);
        }
        return null;
    }

    @Override
    public void applyAttrsFromJSON(OdfOperationDocument operationDocument, JSONObject attrs) throws JSONException, SAXException {
        // optString yields an empty string when styleId is absent, so the current style name is
        // kept in that case.
        String styleId = attrs.optString("styleId");
        if (!styleId.isEmpty())
            table.setStyleName(styleId);

        JSONObject tableProperties = attrs.optJSONObject("table");
        if (tableProperties != null) {
            final OdfFileDom ownerDocument = operationDocument.getOwnerDocument();
            // A temporary table element carries the current style name so Styles.addStyle can
            // build the automatic style from the whole attrs object.
            final OdfStylableElement e = new TableTableElement(ownerDocument);
            e.setAttributeNS(OdfDocumentNamespace.TABLE.getUri(), "table:style-name", table.getStyleName());
            Styles.addStyle(attrs, e, ownerDocument);

            // Whatever style name addStyle left on the temporary element becomes the table's style
            // name.
            table.setStyleName(e.getAttributeNS(OdfDocumentNamespace.TABLE.getUri(), "style-name"));

            // The grid is read only from inside the table properties; without it the existing
            // columns stay as they are.
            JSONArray tableGrid = tableProperties.optJSONArray("tableGrid");
            if (tableGrid != null)
                applyTableGrid(operationDocument, tableGrid);
        }
    }

    /**
     * Replaces the whole column list, with one new Column per grid entry whose automatic style
     * holds that entry as an absolute width. Grid values are read as hundredths of a millimetre,
     * so 2500 becomes "25.0mm". An empty grid leaves the table with no columns.
     */
    private void applyTableGrid(OdfOperationDocument operationDocument, JSONArray tableGrid) throws SAXException, JSONException {
        List<Column> columns = table.getColumns();
        columns.clear();

        for (int i = 0; i < tableGrid.length(); i++) {
            final Column column = new Column();
            columns.add(column);

            final OdfFileDom ownerDocument = operationDocument.getOwnerDocument();
            // The column element serves to create a unique automatic style; only its style name is
            // copied to the Column.
            final TableTableColumnElement e = new TableTableColumnElement(ownerDocument);
            final String absoluteColumnWidth = Double.valueOf(tableGrid.getDouble(i) / 100.0).toString() + "mm";

            // Both width arguments are the same string, so applyWidth takes its absolute branch
            // here.
            applyWidth(e, absoluteColumnWidth, absoluteColumnWidth);

            column.setStyleName(e.getAttributeNS(OdfDocumentNamespace.TABLE.getUri(), "style-name"));
        }
    }

    /**
     * An absolute width wins and removes any relative width; a relative width is written only when
     * the absolute one is null, and with both null nothing changes.
     */
    private static void applyWidth(TableTableColumnElement columnElement, String absoluteWidth, String relativeWidth) {
        StyleStyleElement columnStyleElement = columnElement.getOrCreateUnqiueAutomaticStyle();
        StyleTableColumnPropertiesElement columnPropsElement = (StyleTableColumnPropertiesElement)columnStyleElement.getOrCreatePropertiesElement(OdfStylePropertiesSet.TableColumnProperties);
        // Falls back to creating the column properties element when getOrCreate returned none.
        if (columnPropsElement == null) columnPropsElement = columnStyleElement.newStyleTableColumnPropertiesElement();

        if (absoluteWidth != null) {
            columnPropsElement.setAttributeNS(OdfDocumentNamespace.STYLE.getUri(), "style:column-width", absoluteWidth);
            columnPropsElement.removeAttributeNS(OdfDocumentNamespace.STYLE.getUri(), "rel-column-width");
        } else if (relativeWidth != null) {
            columnPropsElement.setAttributeNS(OdfDocumentNamespace.STYLE.getUri(), "style:rel-column-width", relativeWidth);
        }
    }

    @Override
    public JSONObject createJSONAttrs(OdfOperationDocument operationDocument, JSONObject attrs) throws JSONException, SAXException {
        // table
        String styleId = table.getStyleName();
        JSONObject tableProperties = null;
        if (styleId != null) {
            attrs.put("styleId", styleId);

            // The table's hard formatting comes from the automatic style hierarchy of its style in
            // the table family; only the "table" entry is kept.
            final Map<String, Object> hardFormatting = Styles.getAutomaticStyleHierarchyProps(styleId, "table", ((Styles) operationDocument.getDocument().getStylesDom()).getStyles(), attrs.asMap());
            if (hardFormatting.containsKey("table"))
                tableProperties = (JSONObject) hardFormatting.get("table");
        }

        // An empty object is used when the style gave nothing, so the grid and width can still be
        // added.
        if (tableProperties == null)
            tableProperties = new JSONObject();

        // table grid
        List<Column> columns = table.getColumns();
        // Each column contributes the numeric width from the "column" entry of its style,
        // truncated to int and summed; widths 2500 and 3000 give the grid [2500, 3000] and a total
        // of 5500.
        if (!columns.isEmpty()) {
            int calculatedTableWidth = 0;
            List<Integer> tableGrid = new ArrayList<Integer>(columns.size());
            for (Column column : columns) {
                Integer width = null;
                styleId = column.getStyleName();
                if (styleId != null) {
                    Map<String, Object> hardFormatting = Styles.getAutomaticStyleHierarchyProps(styleId, "table-column", ((Styles) operationDocument.getDocument().getStylesDom()).getStyles(), attrs.asMap());
                    final JSONObject columnProps = (JSONObject)hardFormatting.get("column");
                    if (columnProps != null) {
                        final Object o = columnProps.opt("width");
                        if (o instanceof Number) {
                            width = Integer.valueOf(((Number)o).intValue());
                            tableGrid.add(width);
                            calculatedTableWidth += width.intValue();
                        }
                    }
                }
            }

            // If any column lacked a numeric width, every column gets the equal weight 100 and the
            // table width becomes auto; three columns with one missing width give [100, 100, 100].
            // A width already in the style is never overwritten.
            if (tableGrid.size() != columns.size()) {
                tableGrid.clear();
                for (int i=0; i<columns.size(); i++)
                    tableGrid.add(Integer.valueOf(100));

                if (!tableProperties.has("width"))
                    tableProperties.put("width", "auto");
            } else if (!tableProperties.has("width"))
                tableProperties.put("width", calculatedTableWidth);

            tableProperties.put("tableGrid", tableGrid);
        }

        // A table with no style and no columns leaves this object empty, so no "table" key is
        // added.
        if (!tableProperties.isEmpty())
            attrs.put("table", tableProperties);

        return attrs;
    }

    /**
     * Inserts count rows before the row at rowPosition, or at the end when that row does not
     * exist. A referenceRowNumber of -1 means no reference row. Unless insertDefaultCells is set,
     * each new row and its cells are clones of the reference row. With insertDefaultCells each row
     * gets one empty Cell per column definition, and with neither option the rows get no cells.
     */
    public void insertRows(OdfOperationDocument operationDocument, int rowPosition, int count, boolean insertDefaultCells, int referenceRowNumber, JSONObject attrs) throws JSONException, SAXException {
        // The reference row and the insertion point are both resolved before any node is added, so
        // their numbers refer to the table as it was before the insert.
        RowComponent referenceRowComponent = referenceRowNumber != -1 ? (RowComponent) getChildComponent(referenceRowNumber) : null;

        final DLList<Object> tblContent = table.getContent();

        // insert new rows at the correct insertion point, either before the given row or to the end, if requested row doesn't exist
        final Component oldTr = getChildComponent(rowPosition);
        DLNode<Object> referenceNode = oldTr != null ? oldTr.getNode() : null;

        for (int i = 0; i < count; i++) {
            Row row;
            if ((insertDefaultCells) || (referenceRowComponent == null)) {
                row = new Row();
            } else {
                row = ((Row) referenceRowComponent.getObject()).clone();
            }
            final DLNode<Object> rowNode = new DLNode<Object>(row);
            tblContent.addNode(referenceNode, rowNode, true);
            // Each further row is placed relative to the row just added rather than the original
            // row, so the new rows stay next to each other.
            referenceNode = rowNode;
            if (insertDefaultCells) {
                for (int j = 0; j < table.getColumns().size(); j++) {
                    row.getContent().add(new Cell());
                }
            } else {
                if (referenceRowComponent != null) {
                    // Cells are copied by walking the reference row's cell components from its
                    // first child to its last.
                    CellComponent referenceCellComponent = (CellComponent) referenceRowComponent.getNextChildComponent(null, null);
                    while (referenceCellComponent != null) {
                        row.getContent().add(((Cell) referenceCellComponent.getObject()).clone());
                        referenceCellComponent = (CellComponent) referenceCellComponent.getNextComponent();
                    }
                }
            }
        }

        if (attrs != null) {
            // Counting from the first row, the component at rowPosition is the first new row, and
            // the next count components are the rows just inserted, each getting the same attrs.
            Component c = getNextChildComponent(null, null).getComponent(rowPosition);
            for (int i = 0; i < count; i++, c = c.getNextComponent())
                c.applyAttrsFromJSON(operationDocument, attrs);
        }
    }

    /**
     * Adds one cell per row at grid column gridPosition, then rebuilds the column list from
     * tableGrid, which must therefore already describe the widened table. insertMode "before"
     * inserts in front of the cell covering that position; any other value inserts after it.
     */
    public void insertColumn(OdfOperationDocument operationDocument, JSONArray tableGrid, int gridPosition, String insertMode) throws JSONException, SAXException {
        boolean before = insertMode.equals("before");
        RowComponent trComponent = (RowComponent)getNextChildComponent(null, null);
        while (trComponent != null)
        {
            CellComponent tcReference = (CellComponent)trComponent.getNextChildComponent(null, null);
            CellComponent destination = null;
            while (tcReference != null)
            {
                // A cell covers the half-open range from its grid position up to its next grid
                // position; a cell at 0 spanning two columns covers 0 and 1, so gridPosition 1
                // selects it.
                if ( (gridPosition >= tcReference.getGridPosition()) && (gridPosition < tcReference.getNextGridPosition())) {
                    destination = tcReference;
                    break;
                }
                tcReference = (CellComponent) tcReference.getNextComponent();
            }

            // After the loop, tcReference equals destination when a covering cell was found and is
            // null otherwise, so the new cell copies that cell or starts empty. Its span is reset
            // to 1 so that a copy of a merged cell adds only one column.
            final Cell tc = tcReference != null ? tcReference.getCell().clone() : new Cell();
            tc.setColumnSpan(1);
            final DLList<Object> rowContent = trComponent.getRow().getContent();
            // Rows with no cell covering the position, such as rows shorter than the grid, get the
            // cell appended.
            if (destination == null)
            {
                // add cell at end of row, if nothing found
                rowContent.add(tc);
            }
            else
            {
                ComponentContext contextChild = destination.getContextChild();
                rowContent.addNode(contextChild.getNode(), new DLNode<Object>(tc), before);
            }

            trComponent = (RowComponent)trComponent.getNextComponent();
        }
        applyTableGrid(operationDocument, tableGrid);
    }

    /**
     * Removes grid columns gridStart..gridEnd inclusive: in each row, every cell that overlaps
     * this range is deleted whole, even a merged cell reaching outside it, and then the matching
     * column definitions are dropped.
     */
    public void deleteColumns(OdfOperationDocument operationDocument, int gridStart, int gridEnd) throws JSONException {
        Component trComponent = getNextChildComponent(null, null);
        while (trComponent != null)
        {
            DLNode<Object> startNode = null;
            DLNode<Object> endNode = null;
            CellComponent tcComponent = (CellComponent)trComponent.getNextChildComponent(null, null);
            while (tcComponent != null)
            {
                final int x1 = tcComponent.getGridPosition();
                final int x2 = tcComponent.getNextGridPosition();
                final int max = Math.max(x2, gridEnd + 1);
                final int min  = Math.min(x1, gridStart);
                // Two ranges overlap exactly when the span of their union is shorter than their
                // summed lengths. Deleting column 3 against a cell covering 2..3 gives 4 - 2 = 2 <
                // 2 + 1, an overlap; a cell covering 0..2 gives 4 - 0 = 4, not below 3 + 1, so it
                // stays.
                if (max - min < (x2 - x1) + ( (gridEnd + 1) - gridStart)) {
                    ComponentContext contextChild = tcComponent.getContextChild();
                    // Overlapping cells sit next to each other in the row, so the first and last
                    // of them bound the run of nodes removed in one call.
                    if (startNode == null)
                        startNode = contextChild.getNode();
                    endNode = contextChild.getNode();
                }
                // Once a cell ends after gridEnd, every later cell starts after the range, so the
                // scan stops.
                if (tcComponent.getNextGridPosition() > gridEnd)
                    break;

                tcComponent = (CellComponent)tcComponent.getNextComponent();
            }
            // Rows in which no cell overlaps are left untouched.
            if (startNode != null) {
                ((Row)trComponent.getObject()).getContent().removeNodes(startNode, endNode);
            }
            trComponent = trComponent.getNextComponent();
        }
        // remove the column definitions of the inclusive range gridStart..gridEnd
        for (int i=Math.min(gridEnd, table.getColumns().size() - 1); i>=Math.max(gridStart, 0); i--){
            table.getColumns().remove(i);
        }
    }
}
