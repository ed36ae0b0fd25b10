/*
 * Holds one table:table element of a spreadsheet content DOM. Columns and rows are kept as sorted
 * sets of runs: a column run covers min..max and a row run covers getRow() to
 * getRow()+getRepeated()-1. Merges, hyperlinks, conditional formats, named expressions, drawings
 * and forms sit beside them. getRow and getColumn find the run holding an index, can create runs
 * to cover it, and can split runs so the index starts or ends a run. The insert and delete methods
 * build on that split, shift the runs, then shift the dependent ranges. writeObject emits
 * everything in schema order, placing the column and row sets where their placeholders sit in
 * childs.
 */
package com.calralia.office.ods.dom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;

import org.apache.xerces.dom.ElementNSImpl;
import org.apache.xml.serializer.SerializationHandler;
import org.odftoolkit.odfdom.IElementWriter;
import org.odftoolkit.odfdom.dom.OdfDocumentNamespace;
import org.odftoolkit.odfdom.dom.attribute.table.TableNameAttribute;
import org.odftoolkit.odfdom.dom.attribute.table.TableStyleNameAttribute;
import org.odftoolkit.odfdom.dom.element.table.TableTableElement;
import org.odftoolkit.odfdom.dom.style.OdfStyleFamily;
import org.odftoolkit.odfdom.pkg.OdfFileDom;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.xml.sax.SAXException;

public class Sheet extends ElementNSImpl implements IElementWriter, IStyleAccess 	{
	private final Rows rows;
	private final Columns columns;
	/**
	 * Created on the first getMergeCells call; while null, the row and column edits skip it.
	 */
	private List<MergeCell> mergeCells;
	/**
	 * Created on the first getHyperlinks call; while null, getHyperlink finds nothing and the
	 * edits skip it.
	 */
	private List<Hyperlink> hyperlinks;
	/**
	 * When set, serialized right after the sheet's attributes, before drawings and childs.
	 */
	private ElementNSImpl officeForms = null;
	private final Drawings drawings = new Drawings();
	/**
	 * Created only by getNamedExpressions(true) and written after all childs when present.
	 */
	private NamedExpressions namedExpressions = null;
	/**
	 * Created only by getConditionalFormats(true); its ranges follow row and column edits, and it
	 * is written before named expressions.
	 */
	private ConditionalFormats conditionalFormats = null;
	/**
	 * Children in output order; a Column or Row entry marks where the whole column or row set is
	 * written, not a single item.
	 */
	private List< Object > childs;

	/**
	 * The columnPlaceholderAvailable and rowPlaceholderAvailable indicates, if a
	 * placeholder was added already to childs list for columns or rows.
	 */
	boolean columnPlaceholderAvailable = false;
	boolean rowPlaceholderAvailable = false;

	boolean isLinkedTable = false;

	/**
	 * The owner document must be a Content; its office styles are shared by the column and row
	 * sets built here.
	 */
	public Sheet(OdfFileDom ownerDocument, String StyleName) throws DOMException, SAXException {
		super(ownerDocument, TableTableElement.ELEMENT_NAME.getUri(), TableTableElement.ELEMENT_NAME.getQName());
		final OfficeStyles	officeStyles = ((Content) getOwnerDocument()).getStyles();
		this.columns = new Columns(officeStyles);
		this.rows = new Rows(officeStyles);
	}

	/**
	 * Gets the table-name attribute value.
	 *
	 * @return	String	name defines the name ot the table as string.In ODF, tables in spreadsheets are uniquely identified by their name.
	 */
	public String getSheetName() {
		final Attr	name = getAttributeNodeNS( OdfDocumentNamespace.TABLE.getUri(), "name" );

		return (name!=null) ? name.getValue() : null;
	}

	/**
	 * Sets the table-name attribute value.
	 *
	 * @param name name defines the name ot the table as string.In ODF, tables in spreadsheets are uniquely identified by their name.
	 */
	public void setSheetName (String name)	{
		final TableNameAttribute tableNameAttr = new TableNameAttribute( (OdfFileDom)this.getOwnerDocument() );

		tableNameAttr.setNodeValue( name );
		setAttributeNodeNS( tableNameAttr );
	}

	@Override
	public String getStyleName()
	{
		final Attr	name = getAttributeNodeNS( OdfDocumentNamespace.TABLE.getUri(), "style-name" );

		return (name!=null) ? name.getValue() : null;
	}
	
	private void setStyleName( String name ){
		final TableStyleNameAttribute tableStyleNameAttr = new TableStyleNameAttribute( (OdfFileDom)this.getOwnerDocument() );

		tableStyleNameAttr.setNodeValue( name );
		setAttributeNodeNS( tableStyleNameAttr );
	}
	
	@Override
	public void replaceStyle(OfficeStyles officeStyles, String newStyle) {
		// Keeps usage counts balanced: the old style loses one use and the new one gains one, and
		// a null name on either side is not counted.
		if (getStyleName() != null) officeStyles.decStyleUsage(getStyleFamily(), getStyleName());
		if (newStyle != null) officeStyles.incStyleUsage(getStyleFamily(), newStyle);
		setStyleName(newStyle);
	}

	@Override
	public String getStyleFamily()
	{
		return "table";
	}

	@Override
	public OdfStyleFamily getOdfStyleFamily()
	{
		return OdfStyleFamily.Table;
	}

	/**
	 * @return true if this sheet is marked as a linked table
	 */
	public boolean isLinkedTable() {
		return isLinkedTable;
	}

	/**
	 * Marks this sheet as a linked table or not.
	 */
	public void setIsLinkedTable(boolean isLinkedTable) {
		this.isLinkedTable = isLinkedTable;
	}

	/**
	 * Get the maximum row range for this sheet
	 *
	 * @return row count
	 */
	public static int getMaxRowCount() {
		// Row indexes run from 0 to one below this value; insertRows drops or shortens runs pushed
		// past it.
		return 1048576;
	}

	/**
	 * Get the maximum column range for this sheet
	 *
	 * @return column count
	 */
	public int getMaxColCount() {
		// Unlike the fixed row limit, the column limit is read from the owning Content.
		return ((Content)getOwnerDocument()).getMaxColumnCount();
	}

	/**
	 * Get the columns properties for this sheet. Not a copy! The columns are
	 * sorted from left to right
	 *
	 * @return columns
	 */
	public Columns getColumns() {
		return this.columns;
	}

	/**
	 * Get the rows properties for this sheet. Not a copy! The rows are sorted
	 * from top to bottom
	 *
	 * @return rows
	 */
	public TreeSet<Row> getRows() {
		return this.rows;
	}
	
	public Drawings getDrawings() {
		return this.drawings;
	}

	public void setOfficeForms(ElementNSImpl officeForms) {
		this.officeForms = officeForms;
	}

	/**
	 * Returns the row run that covers row r, or null when none does and forceCreate is false. With
	 * forceCreate, a run styled Default is made to cover the gap. cutFloor splits the run so the
	 * result starts at r, and cutCeiling splits it so the result ends at r; both together isolate
	 * row r as a run of one.
	 */
	public Row getRow(int r, boolean forceCreate, boolean cutFloor, boolean cutCeiling) {
		// On an empty set with forceCreate, one run covers rows 0..r; for r=4 that is start 0 with
		// repeated 5.
		if (this.rows.isEmpty())
			if (!forceCreate)
				return null;
			else {
				final Row	newRow = new Row(null, 0, 0, false);

				newRow.setRepeated(r + 1);
				newRow.setDefaultCellStyle("Default");
				this.rows.add(newRow);
			}
		// floor yields the run with the largest start not above r; it may end before r.
		Row retValue = this.rows.floor(new Row(null, r));
		// A run covers r only when start+repeated > r: start 2 with repeated 3 covers 2..4, so r=5
		// falls outside.
		if ((retValue == null) || (retValue.getRow() + retValue.getRepeated() <= r)) {
			if (!forceCreate)
				return null;
			else {
				// The new run starts right after the previous run, or at 0, and ends at r: a
				// previous run 2..4 and r=8 give start 5 with repeated 4.
				final Row	newRow = new Row(null, (retValue != null) ? retValue.getRow() + retValue.getRepeated() : 0, 0, false);
				newRow.setRepeated(r - newRow.getRow() + 1);
				newRow.setDefaultCellStyle("Default");
				this.rows.add(newRow);

				retValue = newRow;
			}
		}
		// Example: run 2..7 (repeated 6) and r=5 give a new run 5..7 (repeated 3) with cloned
		// cells, and the old run shrinks to 2..4.
		if (cutFloor && (retValue.getRow() != r)) {
			final Row	newRow = new Row(retValue.getStyleName(), r, 0, false);
			duplicateCells(retValue, newRow, true);
			newRow.setRepeated(retValue.getRow() + retValue.getRepeated() - r);
			newRow.setDefaultCellStyle(retValue.getDefaultCellStyle());
			this.rows.add(newRow);

			retValue.setRepeated(r - retValue.getRow());
			retValue = newRow;
		}
		// Example: run 5..7 and r=5 give a new run 6..7 (repeated 2) with cloned cells, and the
		// kept run shrinks to repeated 1.
		if (cutCeiling && (retValue.getRow() + retValue.getRepeated() - 1 > r)) {
			final Row	newRow = new Row(retValue.getStyleName(), r + 1, 0, false);
			duplicateCells(retValue, newRow, true);
			newRow.setRepeated(retValue.getRow() + retValue.getRepeated() - 1 - r);
			newRow.setDefaultCellStyle(retValue.getDefaultCellStyle());
			this.rows.add(newRow);

			retValue.setRepeated(retValue.getRepeated() - newRow.getRepeated());
		}
		return retValue;
	}

	/**
	 * Same contract as getRow, using the inclusive min..max bounds of column runs. Runs created
	 * for a gap carry no style or default cell style.
	 */
	public Column getColumn(int c, boolean forceCreate, boolean cutFloor, boolean cutCeiling) {
		if (this.columns.isEmpty())
			if (!forceCreate)
				return null;
			else {
				final Column	newColumn = new Column(null, 0, c);

				this.columns.add(newColumn);
			}
		// floor yields the run with the largest min not above c; when its max is below c, c lies
		// in a gap.
		Column retValue = this.columns.floor(new Column(null, c));
		if ((retValue == null) || (retValue.getMax() < c)) {
			if (!forceCreate)
				return null;
			else {
				// The gap run spans from the previous run's max+1, or 0, through c.
				final Column	newColumn = new Column(null, (retValue != null) ? retValue.getMax() + 1 : 0, c);

				this.columns.add(newColumn);
				retValue = newColumn;
			}
		}
		// Example: run 2..7 and c=5 give a new run 5..7 with the same styles, and the old run ends
		// at 4.
		if (cutFloor && (retValue.getMin() != c)) {
			final Column	newColumn = new Column(retValue.getStyleName(), c, retValue.getMax());

			newColumn.setDefaultCellStyle(retValue.getDefaultCellStyle());
			this.columns.add(newColumn);
			retValue.setMax(c - 1);

			retValue = newColumn;
		}
		// Example: run 5..7 and c=5 give a new run 6..7, and the returned run ends at 5.
		if (cutCeiling && (retValue.getMax() > c)) {
			final Column	newColumn = new Column(retValue.getStyleName(), c + 1, retValue.getMax());

			newColumn.setDefaultCellStyle(retValue.getDefaultCellStyle());
			this.columns.add(newColumn);
			retValue.setMax(c);
		}
		return retValue;
	}

	/**
	 * Adds a clone of each source cell to dest. The flag is passed to Cell.clone: the splits in
	 * getRow pass true, while insertRows passes false when copying the row above as a pattern.
	 */
	private void duplicateCells(Row source, Row dest, boolean cloneCellContent) {
		final Iterator<Cell>	iter = source.getCells().iterator();

		while(iter.hasNext()) {
			dest.getCells().add(iter.next().clone(cloneCellContent));
		}
	}

	/**
	 * Moves every row run from start on down by count and fills the gap with one new run of count
	 * rows. It then shifts hyperlinks, conditional format ranges, merged areas and this sheet's
	 * anonymous database ranges.
	 */
	public void insertRows(int sheetIndex, int start, int count) throws SAXException {
		// The split makes a run begin exactly at start, so no run straddles the insertion point.
		getRow(start, true, true, false);
		// Copied to an array because runs are removed and re-added while looping. Walking last to
		// first means a run moved to a larger start never meets a run that has not moved yet. With
		// runs at 5 and 7 and count 2, 7 moves to 9 before 5 moves to 7.
		final Object[]	rs = this.rows.tailSet(new Row(null, start), true).toArray();
		for( int i=rs.length-1; i>=0; i-- ) {
			final Row	ro = (Row) rs[i];
			this.rows.remove(ro);
			final int	newRowNumber = ro.getRow() + count;
			// A run whose new start reaches the limit is left out of the set. A run crossing the
			// limit is cut to end at the last row: a start moved to 1048573 with repeated 10 is
			// cut to repeated 3.
			if (newRowNumber < getMaxRowCount()) {
				ro.setRow(ro.getRow() + count);
				this.rows.add(ro);
				if (newRowNumber + ro.getRepeated() > getMaxRowCount()) {
					ro.setRepeated(getMaxRowCount() - newRowNumber);
				}
			}
		}
		// The inserted block takes style, default cell style and cell pattern from the row just
		// above start; at start 0, or when no run covers that row, it stays plain.
		Row	previousRow = null;
		if (start > 0) {
			previousRow = getRow(start - 1, false, false, false);
		}
		final Row	newRow = new Row((previousRow != null) ? previousRow.getStyleName() : null, start);
		if (previousRow != null) {
			newRow.setDefaultCellStyle(previousRow.getDefaultCellStyle());
			duplicateCells(previousRow, newRow, false);
		}
		newRow.setRepeated(count);
		this.rows.add(newRow);

		// Each dependent collection is shifted by SmlUtils only if it was ever created; the last
		// flag differs by collection and is passed as SmlUtils expects it.
		if (this.hyperlinks != null) {
			SmlUtils.insertRows(this.hyperlinks, start, count, false);
		}

		if (this.conditionalFormats != null) {
			final Iterator<ConditionalFormat>	conditionalFormatIter = this.conditionalFormats.getConditionalFormatList().iterator();

			while(conditionalFormatIter.hasNext()) {
				SmlUtils.insertRows(conditionalFormatIter.next().getRanges(), start, count, true);
			}
		}

		if (this.mergeCells != null) {
			SmlUtils.insertRows(this.mergeCells, start, count, false);
		}

		// Only database ranges whose name has the anonymous-sheet prefix and whose sheet index
		// equals sheetIndex are moved. A range is replaced only when the shifted result is
		// non-null and differs from the old one.
		final DatabaseRanges	databaseRanges = ((Content) getOwnerDocument()).getDatabaseRanges(false);
		if (databaseRanges != null) {
			final Iterator<Map.Entry<String, DatabaseRange>>	databaseRangeIter = databaseRanges.getDatabaseRangeList().entrySet().iterator();
			while(databaseRangeIter.hasNext()) {
				final DatabaseRange	databaseRange = databaseRangeIter.next().getValue();

				if (databaseRange.getName().startsWith("__Anonymous_Sheet_DB__")) {
					final Range	sheetRange = databaseRange.getRange();

					if (sheetRange.getSheetIndex() == sheetIndex) {
						final SmlUtils.CellRefRange	 cellRefRange = sheetRange.getCellRefRange();

						if (cellRefRange != null) {
							final SmlUtils.CellRefRange	newCellRefRange = SmlUtils.CellRefRange.insertRowRange(cellRefRange, start, count, false);

							if ((newCellRefRange != null) && (!newCellRefRange.equals(cellRefRange))) {
								databaseRange.setRange(new Range(sheetIndex, newCellRefRange));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Removes count rows from start and moves the later row runs up. It then shrinks or drops the
	 * dependent ranges that lay in the deleted block.
	 */
	public void deleteRows(int sheetIndex, int start, int count) throws SAXException {
		// Isolating the first deleted row and ending a run at the last one makes the deleted block
		// consist of whole runs. Example: run 0..9, start 3, count 4 becomes 0..2, 3, 4..6 and
		// 7..9; then 3 and 4..6 are dropped and 7..9 moves to 3..5.
		getRow(start, true, true, true);
		if (count > 1) {
			getRow(start + count - 1, true, false, true);
		}

		// Ascending order is safe here, because each run moves into starts that earlier iterations
		// have already removed.
		final Object[]	rs = this.rows.tailSet( new Row(null, start), true ).toArray();
		for (Object obj : rs) {
			final Row	ro = (Row) obj;
			this.rows.remove(ro);
			if (ro.getRow() >= start + count) {
				ro.setRow(ro.getRow() - count);
				this.rows.add(ro);
			}
		}

		if (this.hyperlinks != null) {
			SmlUtils.deleteRows(this.hyperlinks, start, count, false);
		}

		if (this.conditionalFormats != null) {
			final Iterator<ConditionalFormat>	conditionalFormatIter = this.conditionalFormats.getConditionalFormatList().iterator();

			while(conditionalFormatIter.hasNext()) {
				final Ranges	ranges = conditionalFormatIter.next().getRanges();

				SmlUtils.deleteRows(ranges, start, count, false);
				// A conditional format left with no ranges after the deletion is removed from the
				// list.
				if (ranges.isEmpty()) {
					conditionalFormatIter.remove();
				}
			}
		}

		if (this.mergeCells != null) {
			SmlUtils.deleteRows(this.mergeCells, start, count, true);
		}

		final DatabaseRanges	databaseRanges = ((Content) getOwnerDocument()).getDatabaseRanges(false);
		if (databaseRanges != null) {
			final Iterator<Map.Entry<String, DatabaseRange>>	databaseRangeIter = databaseRanges.getDatabaseRangeList().entrySet().iterator();

			while(databaseRangeIter.hasNext()) {
				final DatabaseRange	databaseRange = databaseRangeIter.next().getValue();

				if (databaseRange.getName().startsWith("__Anonymous_Sheet_DB__")) {
					final Range	sheetRange = databaseRange.getRange();

					if (sheetRange.getSheetIndex() == sheetIndex) {
						final SmlUtils.CellRefRange	 cellRefRange = sheetRange.getCellRefRange();

						if (cellRefRange != null) {
							final SmlUtils.CellRefRange	 newCellRefRange = SmlUtils.CellRefRange.deleteRowRange(cellRefRange, start, count);

							// When the deletion swallows the whole range, the database table is
							// removed instead of resized.
							if (newCellRefRange == null) {
								databaseRanges.deleteTable((Content)getOwnerDocument(), sheetIndex, databaseRange.getName());
							}
							else {
								if (!newCellRefRange.equals(cellRefRange)) {
									databaseRange.setRange(new Range(sheetIndex, newCellRefRange));
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Cells inside each row shift first, then the column runs shift as the rows do in insertRows,
	 * last to first. Runs starting at or past getMaxColCount() are dropped, and the rest are cut
	 * to end at getMaxColCount()-1. A run without style then covers the inserted columns.
	 */
	public void insertColumns(int sheetIndex, int start, int count) throws SAXException {
		// Cells inside every row shift before the column runs themselves.
		for(Row row : getRows()) {
			row.insertCells(start, count);
		}
		getColumn(start, true, true, false);
		final Object[]	rs = this.columns.tailSet( new Column(null, start), true ).toArray();
		for( int i=rs.length-1; i>=0; i-- ) {
			final Column	co = (Column) rs[i];
			this.columns.remove(co);
			co.setMin(co.getMin() + count);
			co.setMax(co.getMax() + count);
			if (co.getMin() < getMaxColCount()) {
				this.columns.add(co);
				if (co.getMax() >= getMaxColCount()) {
					co.setMax(getMaxColCount() - 1);
				}
			}
		}
		// Example with a limit of 16: start 14 and count 5 add a plain run covering 14..15.
		this.columns.add(new Column(null, start, Math.min(start + count, getMaxColCount()) - 1));

		if (this.hyperlinks != null) {
			SmlUtils.insertColumns(this.hyperlinks, start, count, false);
		}

		if (this.conditionalFormats != null) {
			final Iterator<ConditionalFormat>	conditionalFormatIter = this.conditionalFormats.getConditionalFormatList().iterator();

			while(conditionalFormatIter.hasNext()) {
				SmlUtils.insertColumns(conditionalFormatIter.next().getRanges(), start, count, true);
			}
		}

		if (this.mergeCells != null) {
			SmlUtils.insertColumns(this.mergeCells, start, count, false);
		}

		final DatabaseRanges	databaseRanges = ((Content) getOwnerDocument()).getDatabaseRanges(false);
		if (databaseRanges != null) {
			final Iterator<Map.Entry<String, DatabaseRange>>	databaseRangeIter = databaseRanges.getDatabaseRangeList().entrySet().iterator();
			while(databaseRangeIter.hasNext()) {
				final DatabaseRange	databaseRange = databaseRangeIter.next().getValue();

				if (databaseRange.getName().startsWith("__Anonymous_Sheet_DB__")) {
					final Range	sheetRange = databaseRange.getRange();

					if (sheetRange.getSheetIndex() == sheetIndex) {
						final SmlUtils.CellRefRange	cellRefRange = sheetRange.getCellRefRange();

						if (cellRefRange != null) {
							SmlUtils.CellRefRange	newCellRefRange = SmlUtils.CellRefRange.insertColumnRange(cellRefRange, start, count, false);

							if ((newCellRefRange != null) && (!newCellRefRange.equals(cellRefRange))) {
								databaseRange.setRange(new Range(sheetIndex, newCellRefRange));
								// The database range's own column data is adjusted only when its
								// cell range actually moved.
								databaseRange.changeColumn(start, count);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Removes count columns from start: cells are dropped from every row, then the column runs are
	 * isolated and shifted as deleteRows does with rows. Dependent ranges follow, and any that end
	 * up empty are removed.
	 */
	public void deleteColumns(int sheetIndex, int start, int count) throws SAXException {
		for(Row row: getRows()) {
			row.deleteCells(start, count);
		}

		// The isolation makes the deleted columns whole runs: with count 1 the first call alone
		// isolates column start, and for more columns the second call ends a run at start+count-1.
		getColumn(start, true, true, true);
		if (count > 1) {
			getColumn(start + count - 1, true, false, true);
		}

		final Object[]	rs = this.columns.tailSet( new Column(null, start), true ).toArray();
		for (Object obj: rs) {
			final Column	co = (Column) obj;
			this.columns.remove(co);
			// Runs inside the deleted block were removed above and are not re-added; runs beyond
			// it move left by count.
			if (co.getMin() >= start + count) {
				co.setMin(co.getMin() - count);
				co.setMax(co.getMax() - count);
				this.columns.add(co);
			}
		}

		if (this.hyperlinks != null) {
			SmlUtils.deleteColumns(this.hyperlinks, start, count, false);
		}

		if (this.conditionalFormats != null) {
			final Iterator<ConditionalFormat>	conditionalFormatIter = this.conditionalFormats.getConditionalFormatList().iterator();

			while(conditionalFormatIter.hasNext()) {
				final Ranges	ranges = conditionalFormatIter.next().getRanges();

				SmlUtils.deleteColumns(ranges, start, count, false);
				if (ranges.isEmpty()) {
					conditionalFormatIter.remove();
				}
			}
		}

		if (this.mergeCells != null) {
			SmlUtils.deleteColumns(this.mergeCells, start, count, true);
		}

		final DatabaseRanges	databaseRanges = ((Content) getOwnerDocument()).getDatabaseRanges(false);
		if (databaseRanges != null) {
			final Iterator<Map.Entry<String, DatabaseRange>>	databaseRangeIter = databaseRanges.getDatabaseRangeList().entrySet().iterator();
			while(databaseRangeIter.hasNext()) {
				final DatabaseRange	databaseRange = databaseRangeIter.next().getValue();

				if (databaseRange.getName().startsWith("__Anonymous_Sheet_DB__")) {
					final Range	sheetRange = databaseRange.getRange();

					if (sheetRange.getSheetIndex() == sheetIndex) {
						final SmlUtils.CellRefRange	cellRefRange = sheetRange.getCellRefRange();

						if (cellRefRange != null) {
							final SmlUtils.CellRefRange	newCellRefRange = SmlUtils.CellRefRange.deleteColumnRange(cellRefRange, start, count);

							if (newCellRefRange == null) {
								databaseRanges.deleteTable((Content)getOwnerDocument(), sheetIndex, databaseRange.getName());
							}
							else {
								if (!newCellRefRange.equals(cellRefRange)) {
									databaseRange.setRange(new Range(sheetIndex, newCellRefRange));
									// The negative count moves the database range's columns left,
									// matching the deletion.
									databaseRange.changeColumn(start, -count);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Does nothing unless remove is true. Then, in each existing row run from r1 to r2, the cell
	 * runs c1..c2 are split out and dropped. No rows or cells are created, so missing ones are
	 * simply skipped.
	 */
	public void clearCellRange(int r1, int r2, int c1, int c2, boolean remove) {
		// TODO: clear cells
		if (remove) {
			getRow(r1, false, true, false);
			getRow(r2, false, false, true);
			final NavigableSet<Row>	rowSelection = getRows().subSet(new Row(null, r1), true, new Row(null, r2), true);
			final Iterator<Row>	rowIter = rowSelection.iterator();
			while(rowIter.hasNext()) {
				final Row	row = rowIter.next();
				row.getCell(c1, false, true, false);
				row.getCell(c2, false, false, true);
				row.getCells().subSet(new Cell(c1), true, new Cell(c2), true).clear();
				// When a cell run covers column c2+1, an empty run of c2-c1+1 cells starting at c1
				// is put back before it, e.g. c1=2 and c2=4 give repeated 3. A row with nothing
				// after c2 just ends before c1.
				final Cell ceiling = row.getCell(c2 + 1, false, false, false);
				if (ceiling != null) {
					final Cell	newCell = new Cell(c1);
					newCell.setRepeated(c2-c1 + 1);
					row.getCells().add(newCell);
				}
			}
		}
	}

	/**
	 * Returns null unless an instance already exists or forceCreate is true.
	 */
	public NamedExpressions getNamedExpressions(boolean forceCreate) {
		if ((this.namedExpressions == null) && forceCreate) {
			this.namedExpressions = new NamedExpressions((Content) getOwnerDocument());
		}
		return this.namedExpressions;
	}

	public ConditionalFormats getConditionalFormats(boolean forceCreate) {
		if ((this.conditionalFormats == null) && forceCreate) {
			this.conditionalFormats = new ConditionalFormats((Content) getOwnerDocument());
		}
		return this.conditionalFormats;
	}

	/**
	 * Never returns null: the list is created on first call and shared with the row and column
	 * edits.
	 */
	public List<MergeCell> getMergeCells() {
		if (this.mergeCells == null) {
			this.mergeCells = new ArrayList<MergeCell>();
		}
		return this.mergeCells;
	}
	
	public List<Hyperlink> getHyperlinks() {
		if (this.hyperlinks == null) {
			this.hyperlinks = new ArrayList<Hyperlink>();
		}
		return this.hyperlinks;
	}
	
	/**
	 * Returns the first hyperlink, in list order, whose range contains the cell, or null when none
	 * does.
	 */
	public Hyperlink getHyperlink(int column, int row) {
		if (this.hyperlinks != null) {
			for(Hyperlink hyperlink: hyperlinks) {
				if (hyperlink.getCellRefRange().isInside(column, row)) {
					return hyperlink;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the childs of the sheet child
	 *
	 * @return childs
	 *
	 */
	public List<Object> getChilds() {
		// Created on first access; writeObject appends the column and row placeholders here.
		if(childs == null) {
			childs = new ArrayList<Object>();
		}
		return childs;
	}

	@Override
	public void writeObject(SerializationHandler output) {
		// the serialization order of sheet elements is important!
		// see ODF schema definition table-table-attlist
		// followed by table-table-element
		if(!getColumns().isEmpty() && !columnPlaceholderAvailable) {
			getChilds().add(getColumns().first());
			columnPlaceholderAvailable = true;
		}
		if(!getRows().isEmpty() && !rowPlaceholderAvailable) {
			getChilds().add(getRows().first());
			rowPlaceholderAvailable = true;
		}
		try {
			// Output order: start tag and attributes, forms, drawings, childs in list order,
			// conditional formats, named expressions, end tag.
			output.startElement( getNamespaceURI(), getLocalName(), getNodeName() );
			SaxContextHandler.addAttributes( output, getAttributes(), null );
			if(officeForms!=null)
			{
				SaxContextHandler.serializeElement(output, officeForms);
			}
			drawings.writeSheetDrawings(output);
			for( Object child : getChilds() ) {
				if( child instanceof Column ) {
					// The group level starts at 0, and each writeGroupDifference return value is
					// added to it. After the last column a call with target level 0 closes
					// whatever groups are still open; rows are handled the same way below.
					int currentColumnGroupLevel = 0;
					for( Column column : columns ) {
						currentColumnGroupLevel += Column.writeGroupDifference( output, currentColumnGroupLevel, column.getGroupLevel(), column.isStartingGroup() );
						column.writeObject( output );
					}
					Column.writeGroupDifference( output, currentColumnGroupLevel, 0, false );
				}
				else if( child instanceof Row ) {
					int currentRowGroupLevel = 0;
					for( Row row : rows ) {
						currentRowGroupLevel += Row.writeGroupDifference( output, currentRowGroupLevel, row.getGroupLevel(), row.isStartingGroup() );
						row.writeObject(output, this);
					}
					Row.writeGroupDifference( output, currentRowGroupLevel, 0, false );
				}
				else if( child instanceof IElementWriter ) {
					((IElementWriter) child).writeObject(output);
				}
				else if( child instanceof ElementNSImpl ) {
					SaxContextHandler.serializeElement( output, (ElementNSImpl)child );
				}
			}
			if(conditionalFormats != null) {
				conditionalFormats.writeObject( output );
			}
			if(namedExpressions != null) {
				namedExpressions.writeObject( output );
			}
			output.endElement( getNamespaceURI(), getLocalName(), getNodeName() );
		}
		catch( SAXException e ) {
			// Serialization errors are rethrown unchecked, since this method declares no checked
			// exceptions.
			throw new RuntimeException(e);
		}
	}
}
