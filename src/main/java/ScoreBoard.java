/*
 * Draws one rectangular screen element whose look is chosen by the low four bits of mode: centred
 * multi-line text, an image, a scrolling golf scorecard, a three-icon selector, a banner grid or
 * an 18-hole grid. getWidth and getHeight report the area paint covers for the same mode, using
 * the same mask, so the element can be laid out before it is drawn. Text modes read the public
 * text, offsets, widths, fontIndex and width fields, which are filled in from outside. setImage
 * and reset switch to image or scorecard mode. Everything else, such as the current player, hole
 * selections and strokes, is read live from the midlet on each paint.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScoreBoard {

	public ScoreBoard( JavaGolfMIDlet midlet )
	{
		this.midlet = midlet;
	}

	// associate given image & enter image mode
	public final void setImage( Image image )
	{
		// Assigning the whole field also drops the 0x10 and 0x20 flag bits.
		mode = 5;
		this.image = image;
	}
	
	public final void reset()
	{
		mode = 6;
		// The column budget is 117 pixels minus the label column and a three-digit total column,
		// divided by one two-digit hole column plus a 3-pixel gap. With a label of 20, "888" of 15
		// and "88" of 10, that gives (117-20-15)/13 = 6 columns.
		int labelWidth = midlet.fonts[2].stringWidth( midlet.getString( 52 ) ),
			dataWidth = midlet.fonts[2].stringWidth( "888" ),
			totalWidth = 117 - labelWidth - dataWidth;
		
		visibleCount = totalWidth / ( midlet.fonts[2].stringWidth( "88" ) + 3 );
		// -100 is a sentinel. The next scorecard paint replaces it with an offset that brings the
		// current hole into view.
		scrollOffset = -100;
	}	
	
	final public void paint( Graphics g, int x, int y  )
	{
		// Bits 0x10 and 0x20 are flags, so only the low nibble selects the drawing mode; the same
		// mask is used by getHeight and getWidth.
		int mode = this.mode & 0xf;
		boolean highlight = ( this.mode & 0x10 ) != 0;
		
		// draw highlight background
		if( highlight && mode != 2 )
		{
			// The highlight band reaches one pixel past the element on each side.
			int w = x - 1, h = y, width = getWidth() + 2, height = getHeight();
			// Images get a fixed band starting at x=3 and 122 pixels wide, whatever x is.
			if( mode == 5 )
			{
				w = 3;
				width = 122;
			}
			// The 0x20 flag makes the band two pixels taller, growing upward.
			if( ( this.mode & 0x20 ) != 0 )
			{
				h -= 2;
				height += 2;
			}
			
			// Five strips shade from the base colour in steps of 0x141b. Each of the first four
			// takes two thirds of the width still left and the last takes the rest, so together
			// they fill the full width; a width of 30 splits into 20, 6, 2, 1 and 1.
			for( int i = 0; i < 5; i++ )
			{
				g.setColor( 0x440000 + 0x141b * i );
				int dw = i == 4 ? width : ( width << 1 ) / 3;
				g.fillRect( w, h, dw, height );
				w += dw;
				width -= dw;
			}
		}
		else if( mode == 3 )
		{
			// Mode 3 without the 0x10 flag gets a flat fill instead of the shaded band.
			g.setColor( 0x225577 );
			g.fillRect( x - 1, y, getWidth() + 2, getHeight()  );
		}
		
		
		switch( mode )
		{
			case 5:
				g.drawImage( image, x, y, Graphics.LEFT | Graphics.TOP );
				return;
				
			// Mode 3 falls through to the plain text modes after moving the text down one pixel,
			// matching the two extra pixels getHeight adds for mode 3.
			case 3:  // highlighted text
				y++;
			case 1:
			case 2:
			case 4:
			case 7:
				{
					if( mode == 1 || ( mode == 2 && highlight ) )
						g.setColor( 0xffbb00 );
					else if( mode == 7 )
						g.setColor( 0x223355 );
					else if( mode == 4 )
						g.setColor( highlight ? 0xffffff : 0xccccdd );
					else
						g.setColor( highlight ? 0xffffff : 0x88aacc );
											
					// draw each line horizontally centred
					for( int i = 0; i < widths.length; i++ )
					{
						g.setFont( midlet.fonts[ fontIndex ] );
						// offsets hold separator positions, so line i is the characters strictly
						// between offsets[i] and offsets[i+1], and offsets needs one more entry
						// than widths. Each line is centred in width using its own pixel width,
						// and lines are stacked font height plus one apart, as getHeight counts
						// them.
						g.drawChars( text, offsets[ i ] + 1, offsets[ i + 1 ] - offsets[ i ] - 1, x + ( ( width - widths[ i ] ) >> 1 ), y + 1, Graphics.TOP | Graphics.LEFT );
						y += midlet.fonts[ fontIndex ].getHeight() + 1;
					}
				}
				return;
			
			case 6:  // scorecard
				{
					// find the appropriate offset to scroll the display by:
					byte defaultIndex = midlet.currentHoleIndex[ midlet.gameCanvas.curPlayer ];
					// Columns are counted first: one per selected hole, plus a sum column after
					// holes 9 and 18 when that nine has a selected hole. offset counts the columns
					// up to the current hole and is only used to pick the first scroll position.
					int columnCount = 0;
					int offset = 0, extra = 0;
					int leftIndicator = 0, rightIndicator = 0;
					int headerX;

					// -1 is treated as 18, so every selected hole counts as played here and in the
					// totals below.
					if( defaultIndex == -1 )
						defaultIndex = 18;
					for( int hole = 0; hole < 18; hole++ )
					{
						if( midlet.holeSelected[ midlet.gameCanvas.curPlayer * 18 + hole ] == 1 )
						{
							extra++;
							columnCount++;
							if( defaultIndex >= hole )
								offset++;
						}
						if( hole == 8 || hole == 17 )
						{
							if( extra != 0 )
							{
								if( defaultIndex > hole - 9 )
									offset++;
								columnCount++;
								extra = 0;
							}
						}
					}
					// When all columns fit, the table moves right by half the unused column space,
					// so it sits centred.
					if( visibleCount > columnCount )
						x += ( visibleCount - columnCount ) * ( midlet.fonts[2].stringWidth( "88" ) + 3 ) >> 1;
						
					// From here on, drawing uses coordinates relative to the table origin. Every
					// path through this case reaches the matching translate back before returning.
					g.translate( x, y );
					int originX = x, originY = y;
					x = 0;
					y = 0;
					

					// label column
					Font font = midlet.fonts[2];
					int nextX = x;
					// Each of the five rows (hole number, the row labelled by string 52, player,
					// opponent, best) is the font height plus 3 pixels tall.
					int lineHeight = font.getHeight() + 3;

					headerX = nextX;
					nextX += font.stringWidth( midlet.getString( 52 ) );
					int holeWithWidth = font.stringWidth( "88" );
					int sumWidth = font.stringWidth( "888" );
					g.setFont( font );
					g.setColor( 0xffffff );

					// output labels
					g.drawString( midlet.getString( 52 ), headerX, y + lineHeight + 2, Graphics.TOP | Graphics.LEFT );
					g.drawString( "P1", headerX, y + lineHeight * 2 + 2, Graphics.TOP | Graphics.LEFT );
					
					// The third row's label depends on curPlayer: 2 shows P2 and 1 shows initials;
					// any other value leaves it blank.
					if( midlet.gameCanvas.curPlayer  == 2 )
						g.drawString( "P2", headerX, y + lineHeight * 3 + 2, Graphics.TOP | Graphics.LEFT );
					else if( midlet.gameCanvas.curPlayer == 1 )
					{
						// initials taken from the name string
						String str = midlet.getString( 217 + midlet.stage / 4 );
						// The initials are the first character and the one after the first space.
						// With no space, indexOf gives -1, so the first character is used twice.
						char[] initials = { str.charAt( 0 ), str.charAt( str.indexOf( ' ' ) + 1 ) };
						
						g.drawString( new String( initials ), headerX, y + lineHeight * 3 + 2, Graphics.TOP | Graphics.LEFT );
					}
						
					// The logo's bottom edge sits one pixel above the foot of the fifth row, under
					// the labels.
					g.drawImage( midlet.logoImage, 0, y + lineHeight * 5 - 1 - midlet.logoImage.getHeight(), Graphics.TOP | Graphics.LEFT );
					
					
					// hole scrolling...
					if( scrollOffset == -100 )
						scrollOffset = offset > visibleCount ? visibleCount - offset : 0;
					int maxOffset = columnCount > visibleCount ? columnCount - visibleCount : 0;
					if( scrollOffset > 0 )
						scrollOffset = 0;
					else if( scrollOffset < -maxOffset )
						scrollOffset = -maxOffset;
					
					// draw holes
					int index = scrollOffset;
					extra = 0;
					
					// i runs over the 18 holes plus a nineteenth pass for the total. j == 0
					// handles a hole or the total, and j == 1 the sum column that may follow holes
					// 9 and 18.
					for( int i = 0; i < 19; i++ )
					{
						for( int j = 0; j < 2; j++ )
						{
							boolean showLine = false;
							int[] holeValues = new int[5];	// hole number, par value, player strokes, opponent strokes, best strokes
							
							if( j == 0 )
							{
								if( i == 18 ) // total column
								{
									// The total sums par over every selected hole, player strokes
									// only for holes before the current one, and opponent strokes
									// (strokes rows 18*3 and 18*4, for curPlayer 2 and 1) over all
									// selected holes.
									for( int c = 0; c < 18; c++ )
									{
										if( midlet.holeSelected[ midlet.gameCanvas.curPlayer * 18 + c ] == 1 )
										{
											holeValues[1] += midlet.parValues[ c ];
											if( defaultIndex > c )
												holeValues[2] += midlet.strokes[ midlet.gameCanvas.curPlayer * 18 + c ];

											if( midlet.gameCanvas.curPlayer == 2)
												holeValues[3] += midlet.strokes[ 18 * 3 + c ];
											else if( midlet.gameCanvas.curPlayer == 1)
												holeValues[3] += midlet.strokes[ 18 * 4 + c ];
										}
									}	
				
									// The total is always marked for drawing; its x position is
									// fixed after the visible hole columns rather than taken from
									// index.
									showLine = true;
								}
								else if( midlet.holeSelected[ midlet.gameCanvas.curPlayer * 18 + i ] == 1 )
								{
									// Columns past the visible count are not drawn and only set
									// rightIndicator, but extra still counts the hole for the sum
									// column that follows.
									if( index < visibleCount )
									{
										holeValues[0] = i + 1;
										holeValues[1] = midlet.parValues[ i ];
										holeValues[4] = midlet.bestStrokes[ i ];
																				
										// Strokes appear only for holes before the current hole
										// index. Later holes keep 0, which becomes -1 below.
										if( defaultIndex > i )
										{
											holeValues[2] = midlet.strokes[ midlet.gameCanvas.curPlayer * 18 + i ];
											if( midlet.gameCanvas.curPlayer == 2)
												holeValues[3] = midlet.strokes[ 18 * 3 + i ];
											else if( midlet.gameCanvas.curPlayer == 1)
												holeValues[3] = midlet.strokes[ 18 * 4 + i ];
										}
										
										showLine = true;
									}
									else
										rightIndicator = 1;
									extra++;
								}
							}
							else
							{
								// out / in sum after holes 9 and 18
								if( ( i == 8 || i == 17 ) && extra != 0 )
								{
									if( index < visibleCount )
									{
										// A hole number below -100 (-109 or -118) marks a sum
										// column, so the number row shows string 187 or 188
										// instead of a number.
										holeValues[ 0 ] = -( i + 101 );

										for( int c = 0; c < 18; c++ )
										{
											// Each sum covers the nine holes ending at i: holes 0
											// to 8 when i is 8, and 9 to 17 when i is 17.
											if( midlet.holeSelected[ midlet.gameCanvas.curPlayer * 18 + c ] == 1 && c <= i && c > i - 9 )
											{
												holeValues[1] += midlet.parValues[ c ];
												if( defaultIndex > c )
													holeValues[2] += midlet.strokes[ midlet.gameCanvas.curPlayer * 18 + c ];

												if( midlet.gameCanvas.curPlayer == 2)
													holeValues[3] += midlet.strokes[ 18 * 3 + c ];
												if( midlet.gameCanvas.curPlayer == 1)
													holeValues[3] += midlet.strokes[ 18 * 4 + c ];
											}
										}

										showLine = true;
										extra = 0;
									}
									else
										rightIndicator = 1;
								}
							}
				
														
							// A zero player score becomes -1, and so does the opponent score for
							// curPlayer 1 or 2. Cells with any nonzero value get a box and
							// outline, but only positive values are printed, so unplayed holes
							// show empty boxes while rows left at 0 show nothing.
							if( holeValues[ 2 ] == 0 )
							{
								holeValues[ 2 ] = -1;
								if( midlet.gameCanvas.curPlayer == 2 || midlet.gameCanvas.curPlayer == 1 )
									holeValues[3] = -1;
							}
							
							if( showLine )
							{
								if( index >= 0 )
								{
									int columnX, colWidth, maxLim;
									
		
									// The total column is three digits wide and capped at 999.
									// Hole and sum columns are two digits wide and capped at 99.
									if( i == 18 )
									{
										columnX = nextX + 1 + ( columnCount < visibleCount ? columnCount : visibleCount ) * ( holeWithWidth + 3 );
										colWidth = sumWidth;
										maxLim = 999;
									}
									else
									{
										columnX = nextX + 1 + index * ( holeWithWidth + 3 );
										colWidth = holeWithWidth;
										maxLim = 99;
									}
									
									for( int c = 0; c < 5; c++ )
									{
										if( index >= 0 )
										{
											if( c != 0 && holeValues[ c ] != 0 )
											{
												// Score cells in hole columns are coloured by
												// comparison with par in row 1: above, below and
												// equal each get their own colour. Par, sums, the
												// total and the -1 placeholders use the dark fill.
												if( c != 1 && holeValues[ c ] >= 0 && j != 1 && i != 18 )
												{
													if( holeValues[ c ] > holeValues[ 1 ] )
														g.setColor( 0xbb6677 );
													else if( holeValues[ c ] < holeValues[ 1 ] )
														g.setColor( 0x88ccff );
													else
														g.setColor( 0xddddee );
												}
												else
													g.setColor( 0x225577 );
												g.fillRect( columnX + 1, y + c * lineHeight + 1, colWidth, lineHeight - 3 );
											}
										}
										
										// Values too wide for the column print as !! instead.
										if( holeValues[c] > maxLim )
										{
											g.setColor( 0xccccdd );
											g.drawString( "!!", columnX + ( colWidth >> 1 ) + 1, y + c * lineHeight + 2, Graphics.TOP | Graphics.HCENTER );
										}
										else if( c == 0 && holeValues[c] < -100 )
										{
											g.setColor( 0xffffff );
											g.drawString( midlet.getString( i == 8 ? 187 : 188 ), columnX + ( colWidth >> 1 ) + 1, y + c * lineHeight + 2, Graphics.TOP | Graphics.HCENTER );
										}										
										else if( holeValues[ c ] > 0 )
										{
											// Hole numbers are white and hole score digits black
											// on their coloured fill. Par, sums and totals use the
											// pale colour.
											if( c == 0 )
												g.setColor( 0xffffff );
											else if( c != 1 && j != 1 && i != 18 )
												g.setColor( 0 );
											else
												g.setColor( 0xccccdd );
												
											g.drawString( String.valueOf( holeValues[ c ] ), columnX + ( colWidth >> 1 ) + 1, y + c * lineHeight + 2, Graphics.TOP | Graphics.HCENTER );
										}
										
										
										if( index >= 0 && c != 0 && holeValues[ c ] != 0 )
										{
											g.setColor( 0xaabbbb );
											g.drawRect( columnX, y + c * lineHeight, colWidth + 1, lineHeight - 2 );
										}
									}
								}
								else
									leftIndicator = 1;

								// index advances for each column marked for drawing, including
								// those skipped to the left of the view.
								index++;
							}
						}
					}
					
					// show scrolling indicators?
					if( midlet.screenState == 14 || midlet.screenState == 26 )
					{
						g.setColor( 0xffffff );
						// Each arrow is three vertical lines, 1, 3 and 5 pixels long, forming a
						// triangle at the table's left or right edge beside the first row. The
						// arrows shift one pixel every two animTick steps.
						for( int i = 0; i < 3; i++ )
						{
							if( leftIndicator != 0 )
								g.drawLine( x + i + ( midlet.animTick >> 1 & 1 ), y + ( lineHeight >> 1 ) - i, x + i + ( midlet.animTick >> 1 & 1 ), y + ( lineHeight >> 1 ) + i );
							if( rightIndicator != 0 )
								g.drawLine( x + getWidth() - 1 - i - ( midlet.animTick >> 1 & 1 ), y + ( lineHeight >> 1 ) - i, x + getWidth() - 1 - i - ( midlet.animTick >> 1 & 1 ), y + ( lineHeight >> 1 ) + i );
						}
					}


					// Undoes the translate so the caller's coordinate origin is restored.
					g.translate( -originX, -originY );
				}
				return;
				
			case 8:
				for( int i = 0; i < 3; i++ )
				{
					int spin = ( i + 2 + midlet.gameCanvas.lieState[midlet.gameCanvas.curPlayer] ) % 3;
					g.setColor( 0xaabbbb );
					g.drawRect( x, y, 31, 31 );
					g.setColor( i == 1 ? 0x440000 : 0x225577 );				
					g.fillRect( x + 1, y + 1, 30, 30 );
					g.setColor( 0xffffff );
					g.drawLine( x + 1, y + 22, x + 30, y + 22 );
					g.drawImage( midlet.iconImages[ spin ], x + 2, y + 22 - midlet.iconImages[ spin ].getHeight(), Graphics.LEFT | Graphics.TOP );
					x += 34;
				}
				return;
				
			case 10:  // player banner selection
			{
				// Each of the 15 slots is the banner width plus 5 wide and the banner height plus
				// 3 tall. Slot i sits at column i % 5 and row i / 5, separated by gaps that the
				// frame lines below cover.
				int holeWidth = midlet.bannerImage.getWidth() - 1,
					holeHeight = midlet.bannerImage.getHeight(),
					width = 6 + holeWidth,
					height = 3 + holeHeight;
				
				int columns = 5;
				int rows = 3;
				int totalHeight = 1 + rows * ( holeHeight + 4 );

				// Background and shadows are clipped to the panel. Afterwards the clip is set to a
				// fixed 128 by 112 area, whatever it was before.
				g.setClip( x, y, getWidth(), totalHeight );
				g.setColor( 0x5522 );
				g.fillRect( x, y, getWidth(), totalHeight );
				g.setColor( 0x3311 );
				for( int i = 0; i < rows * columns; i++ )
				{
					int cx = x + 4 + ( i % columns ) * ( width + 2 ), cy = y + 1 + ( i / columns ) * ( height + 1 );
					g.fillRect( cx, cy, width / 4, height );
					g.fillRect( cx, cy + 1, width, 2 );

					// Bit i of unlockMask decides whether slot i shows a shadow here and the
					// banner image below.
					if( ( midlet.unlockMask & ( 1 << i ) ) != 0 )
						g.fillArc( cx + 3 + ( width / 4 ), cy + 6, holeWidth, holeHeight, 0, 360 );
				}
				g.setClip( 0, 0, 128, 112 );

				int frameColor = 0x552222;
				
				g.setColor( frameColor );
				g.fillRect( x, y, 4, totalHeight );
				g.fillRect( x + getWidth() - 4, y, 4, totalHeight );
								
				for( int i = 0; i <= rows; i++ )
					g.fillRect( x, y + i * ( height + 1 ), getWidth(), 1 );					
				
				for( int i = 0; i < columns - 1; i++ )
					g.fillRect( x + ( i + 1 ) * ( width + 2 ) + 1, y, 2, totalHeight );
				
				
				g.setColor( 0x332222 );
				g.drawLine( x + getWidth() - 1, y + 1, x + getWidth() - 1, y + totalHeight - 1 );
				g.drawLine( x + 1, y + totalHeight - 1,  x + getWidth() - 1, y + totalHeight - 1 );

				g.setColor( 0x554433 );
				g.drawLine( x, y, x + getWidth() - 2, y );
				g.drawLine( x, y, x, y + totalHeight - 2 );
				
				for( int i = 0; i < rows * columns; i++ )
				{
					int cx = x + 4 + ( i % columns ) * ( width + 2 ), cy = y + 1 + ( i / columns ) * ( height + 1 );
										
					// draw shaded border
					g.setColor( 0x332222 );
					g.drawLine( cx - 1, cy - 1, cx + width - 1, cy - 1 );
					g.drawLine( cx - 1, cy - 1, cx - 1, cy + height - 1 );
					g.setColor( 0x554433 );
					g.drawLine( cx + width, cy, cx + width, cy + height );
					g.drawLine( cx, cy + height, cx + width, cy + height );
					
					if( ( midlet.unlockMask & ( 1 << i ) ) != 0 )
						g.drawImage( midlet.bannerImage, cx + 3, cy + 3, Graphics.TOP | Graphics.LEFT );
				}


				// draw border
				int cx = x + 4 + ( midlet.selectedIndex % columns ) * ( width + 2 ), cy = y + 1 + ( midlet.selectedIndex / columns ) * ( height + 1 );
									
									
				// The selection frame is drawn around the selectedIndex slot, using the same slot
				// formula. The single-pixel lines below add its inner corner dots.
				g.setColor( 0xbbaa22 );
				g.drawLine( cx, cy - 1, cx + width - 1, cy - 1 );
				g.drawLine( cx - 1, cy, cx - 1, cy + height - 1 );
				g.drawLine( cx + width, cy, cx + width, cy + height - 1 );
				g.drawLine( cx, cy + height, cx + width - 1, cy + height );
				
				g.drawLine( cx, cy, cx, cy );
				g.drawLine( cx + width - 1, cy, cx + width - 1, cy );
				g.drawLine( cx, cy + height - 1, cx, cy + height - 1 );
				g.drawLine( cx + width - 1, cy + height - 1, cx + width - 1, cy + height - 1 );
				
			}
				return;

			case 11:  // hole selection
				{
					// The 18 holes form a 6 by 3 grid. Cells are sized from the width of "18" and
					// spaced that width plus 5 across and the font height plus 7 down, matching
					// getWidth and getHeight.
					int width = midlet.fonts[ 0 ].stringWidth( "18" ),
						heightExtra = 7 + midlet.fonts[ 0 ].getHeight(),
						spacing = 5 + width,
						border = 2;

					for( int i = 0; i < 18; i++ )
					{
						int ix = x + ( i % 6 ) * spacing, iy = y + ( i / 6 ) * heightExtra;
						// Holes selected for the current player get a light cell with a red
						// number; the rest get a dark one.
						g.setColor( midlet.holeSelected[ midlet.gameCanvas.curPlayer * 18 + i ] == 1 ? 0xddddee : 0x226688 );
						g.fillRect( ix + 1, iy + 1, width + 2, midlet.fonts[ 0 ].getHeight() + 4 );

						g.setColor( midlet.holeSelected[ midlet.gameCanvas.curPlayer * 18 + i ] == 1  ? 0xff0000 : 0x4488aa );
						g.drawString( String.valueOf( i + 1 ), ix + 2 + ( width >> 1 ), iy + 4, Graphics.HCENTER | Graphics.TOP  );
						
						// The cursor cell gets a two-pixel border drawn outward. Other cells get a
						// one-pixel border with the corner pixels left out.
						if( i == midlet.selectedIndex )
						{
							g.setColor( 0xffbb00 );
							for( int j = 0; j < border; j++ )
							{
								g.drawLine( ix, iy - j, ix + 3 + width, iy - j );
								g.drawLine( ix - j, iy, ix - j, iy + 5 +  midlet.fonts[ 0 ].getHeight() );
								g.drawLine( ix, iy + 5 +  midlet.fonts[ 0 ].getHeight() + j, ix + 3 + width, iy + 5 +  midlet.fonts[ 0 ].getHeight() + j );
								g.drawLine( ix + 3 + width + j, iy, ix + 3 + width + j, iy + 5 +  midlet.fonts[ 0 ].getHeight() );
							}
						}
						else
						{
							g.setColor( midlet.holeSelected[ midlet.gameCanvas.curPlayer * 18 + i ] == 1 ? 0x223355 : 0x4488aa );
							g.drawLine( ix + 1, iy, ix + 2 + width, iy );
							g.drawLine( ix, iy + 1, ix, iy + 4 + midlet.fonts[ 0 ].getHeight() );
							g.drawLine( ix + 1, iy + 5 +  midlet.fonts[ 0 ].getHeight(), ix + 2 + width, iy + 5 +  midlet.fonts[ 0 ].getHeight() );
							g.drawLine( ix + 3 + width, iy + 1, ix + 3 + width, iy + 4 +  midlet.fonts[ 0 ].getHeight() );
						}
					}
					return;
				}
		}
	}

	/**
	 * Returns the height paint covers for the current mode, ignoring the flag bits. Modes with no
	 * case give 0.
	 */
	public final int getHeight()
	{
		int height = 0;
		switch( mode & 0xf )
		{
				
			case 5:
				return image.getHeight();
				
			case 9:
				// paint draws nothing for mode 9 and getWidth gives it zero width; it only takes
				// up half a font line of height.
				return midlet.fonts[ 0 ].getHeight() >> 1;
			
			case 3:
				// The two extra pixels match the one-pixel downward shift mode 3 gets in paint.
				height += 2;
			case 1:
			case 2:
			case 4:
			case 7:
				{
					for( int i = 0; i < widths.length; i++ )
						height += midlet.fonts[ fontIndex ].getHeight() + 1;
				
					return height;
				}		
				
			case 6:  // scorecard
				{
					int rowCount = 5;				
					// Five rows of font height, with 3-pixel gaps between them.
					return 3 * ( rowCount - 1 ) + midlet.fonts[ 2 ].getHeight() * rowCount;
				}
				
			case 8:
				// A drawRect of size 31 covers 32 pixels.
				return 31 + 1;
				
			case 10:  // player selection
				// Matches totalHeight in paint: three slot rows of banner height plus 4, and one
				// more pixel.
				return 1 + 3 * ( midlet.bannerImage.getHeight() + 4 );
				
			case 11:  // hole number selection
				return ( 7 + midlet.fonts[ 0 ].getHeight() ) * 3 - 1;
		}
		return height;
	}

	public final int getWidth()
	{
		int width = 0;
		switch( mode & 0xf )
		{
			case 1:
			case 2:
			case 4:
			case 3:
			case 7:
				// Every text mode uses the single stored width, which paint also uses to centre
				// each line.
				return this.width;
								
			case 5:
				return image.getWidth();

			case 6:
				{
					// visible hole columns, label column and total column
					int extra = 0,
						fontWidth = midlet.fonts[ 2 ].stringWidth( "88" ),
						sumFontWidth = midlet.fonts[ 2 ].stringWidth( "888" );
					
					// With reset's budget this is at most 120 pixels. The hole columns fit in 117
					// minus the label and total columns, and 3 more pixels are added.
					width += visibleCount * ( fontWidth + 3 );
					width += extra + midlet.fonts[ 2 ].stringWidth( midlet.getString( 52 ) ) + sumFontWidth + 3;
				}
				return width;

			case 8:
				// Three 32-pixel boxes with 2-pixel gaps make 100.
				return 100;

			case 10:
				// The width is 6 plus five slots, each banner width plus 7 wide including its gap.
				return 6 + 5 * ( 2 + 5 + midlet.bannerImage.getWidth() );
				
			case 11:  // hole number selection
				return ( 5 + midlet.fonts[ 0 ].stringWidth( "18" ) ) * 6 - 1;
		}
		return width;
	}
	
	public final Graphics getGraphics()
	{
		// Lets callers draw into the mode 5 image. MIDP's Image.getGraphics throws
		// IllegalStateException for an immutable image.
		return image.getGraphics();
	}

	/**
	 * Source of fonts, strings, images and all game state read while painting.
	 */
	public JavaGolfMIDlet midlet;

	public int mode;				//	1: selectable text		5: image
												//	2: selected text			6: scorecard
												//	3: highlighted text		7: unselectable highlighted text
												//	4: unselectable text		8: icon selector
												//	9: club name text
												// 10: player image selection
												// 11: hole selection
												// bit 0x10: highlighted, bit 0x20: taller highlight
	public Image image;		// 		for mode = 5
		
	public int width; 			//	} for text modes 1...4, 7
	public char[] text;		//	}
	/**
	 * Line i spans the characters strictly between offsets[i] and offsets[i+1].
	 */
	public int[] offsets;		//	}
	public int[] widths;		//	}
	public int fontIndex;		//	}
	/**
	 * Kept between minus the hidden column count and 0 by paint, or -100 right after reset.
	 */
	public int scrollOffset;	// scroll offset for scorecard
	public int visibleCount;	// visible holes on scoreboard

}
