package com.evrerix.GUI;

import com.evrerix.util.Utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A grid of controls that the user may interact with and the program may
 * manipulate. The grid will limit the control placement to a nice coordinate
 * system.
 */
@SuppressWarnings("serial")
public class Grid
extends JPanel
{
	/**
	 * A cell backed by a JTextField. With autosize on, its size follows the current text and font
	 * instead of the stored width and height.
	 */
	public static class TextCell
	extends Cell
	{
		private JTextField control = new JTextField("");
		private boolean autosize;
		
		@Override
		public JComponent getSubControl()
		{
			// Sized through getWidth and getHeight so autosize applies. placeControls later
			// resizes it to its column and row.
			control.setSize(new Dimension(getWidth(), getHeight()));
			
			return control;
		}
		
		@Override
		public int getWidth()
		{
			if(autosize)
			{
				FontMetrics fm = control.getFontMetrics(control.getFont());
				char[] chars = control.getText().toCharArray();
				// Text width plus 8 pixels of padding, so text 52 pixels wide gives 60.
				return fm.charsWidth(chars, 0, chars.length) + 8;
			}
			else
				return super.getWidth();
		}
		
		@Override
		public int getHeight()
		{
			// Font height plus 4 pixels. The text itself never changes the height.
			if(autosize)
				return control.getFontMetrics(control.getFont()).getHeight() + 4;
			else
				return super.getHeight();
		}
		
		public TextCell()
		{
			super();
		}
		
		public String getText()
		{
			return control.getText();
		}
		
		public void setText(String text)
		{
			control.setText(text);
		}
		
		
		public boolean getEditable()
		{
			return control.isEditable();
		}
		
		public void setEditable(boolean editable)
		{
			control.setEditable(editable);
		}
		
		
		public int getAlignment()
		{
			return control.getHorizontalAlignment();
		}
		
		public void setAlignment(int alignment)
		{
			control.setHorizontalAlignment(alignment);
		}
		
		
		public boolean getAutosize()
		{
			return autosize;
		}
		
		public void setAutosize(boolean autosize)
		{
			this.autosize = autosize;
		}
	}
	
	/**
	 * A cell wrapper that manages cell position and borders, that can be
	 * subclassed to provide custom controls. (Otherwise, use the
	 * {@link TextCell} control.)
	 */
	public static abstract class Cell
	{
		/**
		 * A new cell is 1x1, with 1-pixel borders on every side and a white background.
		 */
		private int width = 1;
		private int height = 1;
		
		private int topW = 1, leftW = 1, bottomW = 1, rightW = 1;
		
		private Color background = Color.white;
		
		/**
		 * This should be called by the Grid to get a control to display in the
		 * grid. When subclassing, implement {@link #getSubControl()}, which
		 * should construct and return the internal control.
		 * 
		 * @param lines Whether the grid is set to hasLines.
		 * @return A JComponent displaying the cell.
		 */
		public final JComponent getControl(boolean lines)
		{
			// The subclass builds the control first. The border, size and background set below
			// override whatever it set.
			JComponent comp = getSubControl();
			
			// The matte border is black, with one width per side taken from setBorders.
			if(lines)
				comp.setBorder(
					BorderFactory.createMatteBorder(topW, leftW, bottomW, rightW, Color.black));
			else
				comp.setBorder(BorderFactory.createEmptyBorder());
			
			comp.setSize(new Dimension(getWidth(), getHeight()));
			comp.setBackground(background);
			
			return comp;
		}
		
		/**
		 * This must be overridden to return a component showing the cell
		 * content.
		 * 
		 * @return A JComponent displaying the cell.
		 */
		public abstract JComponent getSubControl();
		
		
		public int getWidth()
		{
			return width;
		}
		
		public void setWidth(int width)
		{
			this.width = width;
		}
		
		
		public Color getBackground()
		{
			return background;
		}
		
		public void setBackground(Color background)
		{
			this.background = background;
		}
		
		
		public int getHeight()
		{
			return height;
		}
		
		public void setHeight(int height)
		{
			this.height = height;
		}
		
		
		public int getBorderTop()
		{
			return topW;
		}
		
		public int getBorderLeft()
		{
			return leftW;
		}
		
		public int getBorderBottom()
		{
			return bottomW;
		}
		
		public int getBorderRight()
		{
			return rightW;
		}
		
		public void setBorders(int top, int left, int bottom, int right)
		{
			this.topW = top;
			this.leftW = left;
			this.bottomW = bottom;
			this.rightW = right;
		}
	}
	
	/**
	 * A row view over cells that the columns also hold. After init each Cell object sits in
	 * exactly one row and one column.
	 */
	private class Row
	extends Vector<Cell>
	{
		public int width, height;
		
		/**
		 * Builds fresh cells. Width is the cell count times the cell width, so 4 cells of 10 give
		 * 40.
		 */
		public Row(Class<? extends Cell> cellClass, int cellCount, int eachWidth, int eachHeight)
		{
			super(cellCount);
			
			width = cellCount * eachWidth;
			height = eachHeight;
			
			for(int i = 0; i < cellCount; i++)
			{
				try
				{
					// Needs an accessible no-argument constructor. Failures are rethrown unchecked
					// here, while the Column constructor declares them.
					Cell cell = cellClass.newInstance();
					cell.setWidth(eachWidth);
					cell.setHeight(eachHeight);
					// New text cells follow the grid's editable setting
					if(cell instanceof TextCell)
						((TextCell)cell).setEditable(editable);
					
					add(cell);
				}
				catch(Exception e)
				{
					Utils.debug(e);
					throw new RuntimeException(e);
				}
			}
		}
		
		public Row(List<? extends Cell> cells)
		{
			// Copies the references only, so the cells stay shared with their columns.
			super(cells);
			
			computeDimensions();
		}
		
		public int getWidth()
		{
			return width;
		}
		
		public int getHeight()
		{
			return height;
		}
		
		/**
		 * These cells also belong to the columns, so every column's height changes and all columns
		 * are recomputed.
		 */
		public void setHeight(int newHeight)
		{
			height = newHeight;
			
			for(Cell cell : this)
			{
				cell.setHeight(height);
			}
			
			for(Column col : columns)
			{
				col.computeDimensions();
			}
		}
		
		/**
		 * Width is the sum of cell widths and height is the tallest cell. Cells 10, 20 and 30 wide
		 * and 5, 8 and 8 tall give 60 by 8.
		 */
		public void computeDimensions()
		{
			height = 0;
			width = 0;
			
			for(Cell cell : this)
			{
				width += cell.getWidth();
				
				if(height < cell.getHeight())
					height = cell.getHeight();
			}
		}
	}
	
	/**
	 * The column view of the same shared cells, mirroring Row.
	 */
	private class Column
	extends Vector<Cell>
	{
		private int width, height;
		
		public Column(Class<? extends Cell> cellClass, int cellCount, int eachWidth,
			int eachHeight)
			throws InstantiationException, IllegalAccessException
		{
			super(cellCount);
			
			this.width = eachWidth;
			this.height = cellCount * eachHeight;
			
			for(int i = 0; i < cellCount; i++)
			{
				// Instantiation errors propagate as checked exceptions.
				Cell cell = cellClass.newInstance();
				cell.setWidth(eachWidth);
				cell.setHeight(eachHeight);
				// New text cells follow the grid's editable setting
				if(cell instanceof TextCell)
					((TextCell)cell).setEditable(editable);
				
				add(cell);
			}
		}
		
		public Column(List<? extends Cell> cells)
		{
			super(cells);
			computeDimensions();
		}
		
		public int getWidth()
		{
			return width;
		}
		
		/**
		 * Mirrors Row.setHeight: widening these cells changes every row's width.
		 */
		public void setWidth(int newWidth)
		{
			width = newWidth;
			
			for(Cell cell : this)
			{
				cell.setWidth(width);
			}
			
			for(Row row : rows)
			{
				row.computeDimensions();
			}
		}
		
		public int getHeight()
		{
			return height;
		}
		
		/**
		 * Width is the widest cell and height is the sum of cell heights. Two cells 10 and 12
		 * wide, each 10 tall, give 12 by 20.
		 */
		public void computeDimensions()
		{
			height = 0;
			width = 0;
			
			for(Cell cell : this)
			{
				if(cell.getWidth() > width)
					width = cell.getWidth();
				
				height += cell.getHeight();
			}
		}
	}
	
	private int width, height;
	/**
	 * After init, columns.get(c).get(r) and rows.get(r).get(c) are the same Cell.
	 */
	private Vector<Column> columns;
	private Vector<Row> rows;
	
	private boolean lines;
	private boolean editable;
	
	/**
	 * Equivalent to <code>Grid(1, 1)</code>
	 */
	public Grid()
	{
		this(1, 1);
	}
	
	/**
	 * Equivalent to <code>Grid(cols, rows, 10, 10)</code>
	 * 
	 * @param cols The number of columns to include in the grid.
	 * @param rows The number of rows to include in the grid.
	 */
	public Grid(int cols, int rows)
	{
		this(cols, rows, 10, 10);
	}
	
	/**
	 * Equivalent to <code>Grid(cols, rows, cellWidth, cellHeight, true)</code>.
	 * 
	 * @param cols See {@link Grid#Grid(int, int, int, int, boolean)}.
	 * @param rows See {@link Grid#Grid(int, int, int, int, boolean)}.
	 * @param cellWidth See {@link Grid#Grid(int, int, int, int, boolean)}.
	 * @param cellHeight See {@link Grid#Grid(int, int, int, int, boolean)}.
	 */
	public Grid(int cols, int rows, int cellWidth, int cellHeight)
	{
		this(cols, rows, cellWidth, cellHeight, true);
	}
	
	/**
	 * Equivalent to
	 * <code>Grid(cols, rows, cellWidth, cellHeight, hasLines, false)</code>.
	 * 
	 * @param cols See {@link Grid#Grid(int, int, int, int, boolean, boolean)}.
	 * @param rows See {@link Grid#Grid(int, int, int, int, boolean, boolean)}.
	 * @param cellWidth See
	 *            {@link Grid#Grid(int, int, int, int, boolean, boolean)}.
	 * @param cellHeight See
	 *            {@link Grid#Grid(int, int, int, int, boolean, boolean)}.
	 * @param hasLines See
	 *            {@link Grid#Grid(int, int, int, int, boolean, boolean)}.
	 */
	public Grid(int cols, int rows, int cellWidth, int cellHeight, boolean hasLines)
	{
		this(cols, rows, cellWidth, cellHeight, hasLines, false);
	}
	
	/**
	 * Construct a basic grid with text cells.
	 * 
	 * @param cols The number of columns to create.
	 * @param rows The number of rows to create.
	 * @param cellWidth The width of all the cells.
	 * @param cellHeight The height of all the cells.
	 * @param hasLines True if the grid should draw borders around each cell.
	 * @param editable Whether the grid is meant to be editable by the user.
	 */
	public Grid(int cols, int rows, int cellWidth, int cellHeight, boolean hasLines,
		boolean editable)
	{
		try
		{
			init(TextCell.class, cols, rows, cellWidth, cellHeight, hasLines, editable);
		}
		catch(Exception e)
		{
			Utils.debug(e);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Create the grid.
	 * 
	 * @param cellClass A Cell subclass, which will be used when constructing
	 *            the various cells in the grid.
	 * @param cols See {@link Grid#Grid(int, int, int, int, boolean, boolean)}.
	 * @param rows See {@link Grid#Grid(int, int, int, int, boolean, boolean)}.
	 * @param cellWidth See
	 *            {@link Grid#Grid(int, int, int, int, boolean, boolean)}.
	 * @param cellHeight See
	 *            {@link Grid#Grid(int, int, int, int, boolean, boolean)}.
	 * @param hasLines See
	 *            {@link Grid#Grid(int, int, int, int, boolean, boolean)}.
	 * @param editable See
	 *            {@link Grid#Grid(int, int, int, int, boolean, boolean)}.
	 * @throws InstantiationException If the class could not be instantiated.
	 * @throws IllegalAccessException If permissions prevent construction.
	 */
	public Grid(Class<? extends Cell> cellClass, int cols, int rows, int cellWidth,
		int cellHeight, boolean hasLines, boolean editable)
		throws InstantiationException, IllegalAccessException
	{
		init(cellClass, cols, rows, cellWidth, cellHeight, hasLines, editable);
	}
	
	/*
	 * Builds the columns from new cells of the given class, then builds the
	 * rows so that they share those same cells.
	 */
	private void init(Class<? extends Cell> cellClass, int cols, int rows, int cellWidth,
		int cellHeight, boolean hasLines, boolean editable)
		throws InstantiationException, IllegalAccessException
	{
		// Set before the cells are built, which read editable
		this.lines = hasLines;
		this.editable = editable;
		
		// Columns are built first so that each row can be assembled from cells the columns already
		// hold.
		columns = new Vector<Column>(cols);
		this.rows = new Vector<Row>(rows);
		
		for(int col = 0; col < cols; col++)
			columns.add(new Column(cellClass, rows, cellWidth, cellHeight));
		
		for(int row = 0; row < rows; row++)
		{
			List<Cell> templ = new Vector<Cell>(cols);
			
			for(int col = 0; col < cols; col++)
				templ.add(columns.get(col).get(row));
			
			this.rows.add(new Row(templ));
		}
		
		// With no layout manager every control needs an explicit location and size, which
		// placeControls gives it.
		setLayout(null);
		setBackground(Color.white);
		
		redisplay();
	}
	
	private void placeControls()
	{
		// Clears the previous controls so that repeated calls do not stack duplicates.
		removeAll();
		
		setPreferredSize(new Dimension(width, height));
		
		int x = 0;
		
		// Cell (r, c) is placed at the summed widths of the columns before c and the summed
		// heights of the rows before r.
		for(int cCtl = 0; cCtl < columns.size(); cCtl++)
		{
			Column col = columns.get(cCtl);
			int cWidth = col.getWidth();
			
			int y = 0;
			
			for(int rCtl = 0; rCtl < rows.size(); rCtl++)
			{
				Row row = rows.get(rCtl);
				Cell cell = col.get(rCtl);
				
				int cHeight = row.getHeight();
				
				JComponent control = cell.getControl(lines);
				
				control.setLocation(x, y);
				// Each control fills its column width and row height rather than its own cell
				// size, so cells line up.
				control.setSize(new Dimension(cWidth, cHeight));
				
				add(control);
				
				y += rows.get(rCtl).getHeight();
			}
			
			x += col.getWidth();
		}
	}
	
	/**
	 * Rebuild the grid (in case any controls have been changed in ways that
	 * could change their size).
	 */
	public void redisplay()
	{
		height = 0;
		width = 0;
		
		// Sizes are recomputed from the cells on every call. A grid of 3 columns and 2 rows of
		// 10x10 cells gives 30 by 20.
		for(Column col : columns)
		{
			col.computeDimensions();
			width += col.getWidth();
		}
		
		for(Row row : rows)
		{
			row.computeDimensions();
			height += row.getHeight();
		}
		
		setPreferredSize(new Dimension(width, height));
		
		placeControls();
	}
	
	/**
	 * Insert a new row of cells with the given size. See also
	 * <code>insertCol</code>.
	 * 
	 * @param row See {@link Grid#insertRow(Class, int, String, int, int)}.
	 * @param data See {@link Grid#insertRow(Class, int, String, int, int)}.
	 * @param cellWidth See
	 *            {@link Grid#insertRow(Class, int, String, int, int)}.
	 * @param cellHeight See
	 *            {@link Grid#insertRow(Class, int, String, int, int)}.
	 */
	public void insertRow(int row, String data, int cellWidth, int cellHeight)
	{
		try
		{
			insertRow(TextCell.class, row, data, cellWidth, cellHeight);
		}
		catch(Exception e)
		{
			Utils.debug(e);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Insert a new row of cells with the given size. See also
	 * <code>insertCol</code>.
	 * 
	 * @param cellClass The Cell subclass to use when constructing the cells in
	 *            the new row.
	 * @param row The row number to insert at.
	 * @param data Currently unused.
	 * @param cellWidth The width of each of the cells in the new row.
	 * @param cellHeight The height of each of the cells in the new row.
	 * @throws InstantiationException If the class could not be instantiated.
	 * @throws IllegalAccessException If permissions prevent construction.
	 */
	public void insertRow(Class<? extends Cell> cellClass, int row, String data, int cellWidth,
		int cellHeight)
		throws InstantiationException, IllegalAccessException
	{
		// One new cell per existing column, each built with the given size.
		Row newRow = new Row(cellClass, columns.size(), cellWidth, cellHeight);
		
		while(rows.size() < row)
			insertRow(cellClass, rows.size(), data, cellWidth, cellHeight);
		
		for(int col = 0; col < newRow.size(); col++)
		{
			Column column = columns.get(col);
			
			if(column.size() < row)
				column.setSize(row + 1);
			
			// Each new cell goes into its column at the same index, so the row and column views
			// keep sharing it.
			column.insertElementAt(newRow.get(col), row);
		}
		
		rows.insertElementAt(newRow, row);
		redisplay();
	}
	
	/**
	 * Insert a new column of cells with the given size. See also
	 * <code>insertRow</code>.
	 * 
	 * @param col See {@link Grid#insertCol(Class, int, String, int, int)}.
	 * @param data See {@link Grid#insertCol(Class, int, String, int, int)}.
	 * @param cellWidth See
	 *            {@link Grid#insertCol(Class, int, String, int, int)}.
	 * @param cellHeight See
	 *            {@link Grid#insertCol(Class, int, String, int, int)}.
	 */
	public void insertCol(int col, String data, int cellWidth, int cellHeight)
	{
		try
		{
			insertCol(TextCell.class, col, data, cellWidth, cellHeight);
		}
		catch(Exception e)
		{
			Utils.debug(e);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Insert a new column of cells with the given size. See also
	 * <code>insertRow</code>.
	 * 
	 * @param cellClass The Cell subclass to use when constructing the cells in
	 *            the new column.
	 * @param col The column number to insert at.
	 * @param data Currently unused.
	 * @param cellWidth The width of each of the cells in the new column.
	 * @param cellHeight The height of each of the cells in the new column.
	 * @throws InstantiationException If the class could not be instantiated.
	 * @throws IllegalAccessException If permissions prevent construction.
	 */
	public void insertCol(Class<? extends Cell> cellClass, int col, String data, int cellWidth,
		int cellHeight)
		throws InstantiationException, IllegalAccessException
	{
		Column newCol = new Column(cellClass, rows.size(), cellWidth, cellHeight);
		
		while(columns.size() < col)
			insertCol(cellClass, columns.size(), data, cellWidth, cellHeight);
		
		for(int row = 0; row < newCol.size(); row++)
		{
			Row rowVec = rows.get(row);
			
			if(rowVec.size() < col)
				rowVec.setSize(col + 1);
			
			rowVec.insertElementAt(newCol.get(row), col);
		}
		
		columns.insertElementAt(newCol, col);
		redisplay();
	}
	
	/**
	 * Delete a row from the grid.
	 * 
	 * @param row The row to delete, beginning from 0.
	 */
	public void deleteRow(int row)
	{
		// Removed from both views so the remaining indexes stay aligned.
		rows.remove(row);
		
		for(Column column : columns)
			column.remove(row);
		
		redisplay();
	}
	
	/**
	 * Delete a column from the grid.
	 * 
	 * @param col The column to delete, beginning from 0.
	 */
	public void deleteCol(int col)
	{
		columns.remove(col);
		
		for(Row rowVec : rows)
			rowVec.remove(col);
		
		redisplay();
	}
	
	/**
	 * Set the value of a cell in the grid. Since each cell is its own control,
	 * this really replaces the control (no multiple inheritance here!).
	 * 
	 * @param row The row, 0-based.
	 * @param col The column, 0-based.
	 * @param cell The new Cell for the location.
	 */
	public void setCell(int row, int col, Cell cell)
	{
		// Layout reads cells through the columns, and the new cell shows only after redisplay().
		columns.get(col).set(row, cell);
		rows.get(row).set(col, cell);
	}
	
	/**
	 * Get the cell at a location in the grid.
	 * 
	 * @param row The row, 0-based.
	 * @param col The column, 0-based.
	 * @return The Cell at that location.
	 */
	public Cell getCell(int row, int col)
	{
		return columns.get(col).get(row);
	}
}
