/*
 * Paints an attached FACObj itself instead of drawing the view's own text, since onDraw never
 * calls super.onDraw. onMeasure sets the shared drawing rectangle `bounds` and captures
 * `textPaint`, so it must run before any draw. onDraw then picks a renderer from obj.mType: a flat
 * fill for types 1 and 5, a slider for 4, a progress bar for 6, and a gradient button for every
 * other type. The button, slider and bar renderers build their raised areas through
 * DrawButtonArea. Colours come from tcol/bcol indexed by obj.mState, with index 3 used when the
 * disabled flag 0x1000 is set.
 */
package com.ralnovan.fiavisappcommander;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class FACViewObj extends AppCompatTextView
{
	/**
	 * Drawing rectangle set in onMeasure; the slider and bar renderers shrink its right edge for a
	 * while and restore it before returning normally.
	 */
	public Rect				bounds = new Rect();
	private FACObj			obj = null;
	/**
	 * Text scale factor applied in onMeasure as fsize * height / 230; being a byte, it ranges from
	 * -128 to 127.
	 */
	private byte			fsize = 100;
	/**
	 * Only tested for being above zero: it switches on the 2 px inset and the scaled text size.
	 */
	private int				tsize = 0;
	/**
	 * Text colours by state; index 3 is used for disabled objects.
	 */
	public int[]			tcol = new int[] {0, 0, 0, 0, 0};
	/**
	 * Background colours by state; index 3 is the disabled fill, 2 the slider thumb or bar fill,
	 * and a fill equal to index 4 is skipped by the flat renderers.
	 */
	public int[]			bcol = new int[] {0, 0, 0, 0, 0};
	/**
	 * Last slider thumb rectangle drawn, after its 1 px inset; it stays null until a slider is
	 * first drawn and is reused afterwards.
	 */
	public Rect             slider = null;
	private TextPaint		textPaint;
	
	
	public FACViewObj(Context context)
	{
		super(context);
    }

	public FACViewObj(Context context, AttributeSet atts)
	{
		super(context, atts);
    }

	public void setObj(FACObj obj)
	{
		this.obj = obj;
	}

	public FACObj getObj()
	{
		return this.obj;
	}

	/**
	 * Overload taking (int, byte); the new values reach the paint only at the next onMeasure,
	 * because nothing here requests a layout.
	 */
	public void setTextSize(int tsize, byte fsize)
	{
		this.tsize = tsize;
		this.fsize = fsize;
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
		// The renderers all use this paint, so a draw before the first measure would find it null.
		textPaint = this.getPaint();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (tsize > 0)
		{
			bounds.left = 2;
			bounds.top = 2;
			bounds.right = this.getMeasuredWidth()-2;
			bounds.bottom = this.getMeasuredHeight()-2;
			// Example: measured height 50 gives a bounds height of 46, so fsize 100 yields 100 *
			// 46 / 230 = 20 px text.
			textPaint.setTextSize(((float)fsize * bounds.height())/230.f);
		} else
		{
			bounds.left = 0;
			bounds.top = 0;
			bounds.right = this.getMeasuredWidth();
			bounds.bottom = this.getMeasuredHeight();
		}
    }

	/**
	 * Fills a dark rounded backing, then draws a vertical gradient from col to a darker shade 1 px
	 * inside it. The gradient's corner radius is cornerRadius capped at 4, and the backing's
	 * radius is one larger.
	 */
	private void DrawButtonArea(Canvas c, final Rect rfb, int col, int state, int cornerRadius)
	{
		//  backgound fill
		if (cornerRadius > 4)
			cornerRadius = 4;

		Paint fillpnt = new Paint();

		fillpnt.setStyle(Paint.Style.FILL);
		fillpnt.setAntiAlias(true);

		// State 3, used for slider thumbs and bars, gets a translucent backing instead of an
		// opaque black one.
		if (state != 3)
		{
			fillpnt.setColor(0xff000000);

			c.drawRoundRect(new RectF(rfb.left, rfb.top, rfb.right, rfb.bottom), cornerRadius + 1, cornerRadius + 1, fillpnt);
		} else
		{
			fillpnt.setColor(0xa0000000);

			c.drawRoundRect(new RectF(rfb.left, rfb.top, rfb.right, rfb.bottom), cornerRadius + 1, cornerRadius + 1, fillpnt);
		}

		int r1 = (col >> 16) & 0xff;
		int g1 = (col >> 8) & 0xff;
		int b1 = col & 0xff;

		final int iBColor1;
		final int iBColor2;

		// State 1 darkens the bottom colour by 32 per channel; state 3 darkens only channels above
		// 64, so 60 becomes 0 while 100 becomes 68; other states darken by 64. Channels that would
		// go negative are set to 0.
		if (state == 1)
		{
			if (r1 > 32)
				r1 -= 32;
			else
				r1 = 0;
			if (g1 > 32)
				g1 -= 32;
			else
				g1 = 0;
			if (b1 > 32)
				b1 -= 32;
			else
				b1 = 0;
			iBColor2 = 0xff000000 | (r1 << 16) | (g1 << 8) | b1;
			iBColor1 = 0xff000000 | col;

		} else if (state == 3)
		{
			if (r1 > 64)
				r1 -= 32;
			else
				r1 = 0;
			if (g1 > 64)
				g1 -= 32;
			else
				g1 = 0;
			if (b1 > 64)
				b1 -= 32;
			else
				b1 = 0;
			iBColor2 = 0x80000000 | (r1 << 16) | (g1 << 8) | b1;
			iBColor1 = 0x80000000 | col;

		} else
		{
			if (r1 > 64)
				r1 -= 64;
			else
				r1 = 0;
			if (g1 > 64)
				g1 -= 64;
			else
				g1 = 0;
			if (b1 > 64)
				b1 -= 64;
			else
				b1 = 0;
			iBColor2 = 0xff000000 | (r1 << 16) | (g1 << 8) | b1;
			iBColor1 = 0xff000000 | col;
		}

		ShapeDrawable.ShaderFactory sF = new ShapeDrawable.ShaderFactory()
		{
			@Override
			public Shader resize(int width, int height)
			{
				return new LinearGradient(0, 0, 0, rfb.height(), new int[]{iBColor1, iBColor2}, new float[]{0, 1}, Shader.TileMode.CLAMP);
			}
		};
		PaintDrawable p = new PaintDrawable();

		p.setShape(new RectShape());
		p.setShaderFactory(sF);
		float r = cornerRadius;
		p.setCornerRadii(new float[]{r, r, r, r, r, r, r, r});
		// rfb is the caller's own Rect, so the 1 px inset is undone after drawing to keep bounds
		// or the thumb rectangle intact.
		rfb.inset(1, 1);
		p.setBounds(rfb);
		p.draw(c);
		rfb.inset(-1, -1);
	}

	private void onDrawStaticObjs(Canvas canvas)
	{
		// The icon is two thirds of the height and the inset a quarter of the icon; for a height
		// of 46 that gives 30.67, isz 30 and ins 7.
		float fIconSize = bounds.height()-bounds.height()/3.0f;
		int isz = (int)fIconSize;
		int ins = isz/4;
		int fcol;
		int bcol;

		if ((obj.mFlags & 0x1000) != 0) // disabled
		{
			bcol = this.bcol[3];
			fcol = this.tcol[3];
		} else
		{
			// mState indexes five-entry arrays, so it must stay within 0..4.
			bcol = this.bcol[obj.mState];
			fcol = this.tcol[obj.mState];
		}
		if (bcol != this.bcol[4])
		{
			Paint fillpnt = new Paint();

			fillpnt.setStyle(Paint.Style.FILL);
			fillpnt.setColor(bcol);
			canvas.drawRect(bounds, fillpnt);
		}
		int state = obj.mState;

		textPaint.setShadowLayer(0, 0, 0, 0);

		Bitmap bm = obj.mBmp[state];

		textPaint.setColor(fcol);
		// Ascent is negative, so subtracting half of descent plus ascent from the mid height
		// centres the glyphs vertically.
		int y = bounds.top+(int)(bounds.height()/2-(textPaint.descent()+textPaint.ascent())/2.f);
		int x;
		if ((obj.mStyle & 2) == 2) // centered
		{
			textPaint.setTextAlign(Paint.Align.CENTER);
			x = bounds.left+bounds.width()/2;
		} else if ((obj.mStyle & 4) == 4) // right aligned
		{
			textPaint.setTextAlign(Paint.Align.RIGHT);
			x = bounds.right-ins;
		} else
		{
			textPaint.setTextAlign(Paint.Align.LEFT);
			x = bounds.left+ins;
			// Left-aligned text moves past the icon unless style 0x8000 stretches the icon over
			// the whole background.
			if ((obj.mStyle & 0x8000) != 0x8000 && bm != null) // icon not used as background
				x += ins + fIconSize;
		}

		String dispTxt;

		// Type 10 without style 0x80 shows only its label; every other case appends mDispValue.
		if (obj.mType == 10 && ((obj.mStyle & 0x80) == 0))
		{
			dispTxt = obj.mDispText[state];
		} else
		{
			dispTxt = obj.mDispText[state] + obj.mDispValue;
		}
		// Example: width 200 and icon 30.67 give a centred inset of 100 - 15 = 85, or a right
		// inset of 200 - 7 - 30 = 163.
		if (dispTxt.isEmpty() && bm != null)
		{
			// icon only: move the icon inset to the aligned position
			if ((obj.mStyle & 2) == 2)
				ins = bounds.width()/2-(int)(fIconSize/2.f);
			else if ((obj.mStyle & 4) == 4)
				ins = bounds.width()-ins-isz;
		}
		if (bm != null)
		{
			RectF rf = new RectF();
			// Style 0x8000 stretches the bitmap across all of bounds.
			if ((obj.mStyle & 0x8000) == 0x8000)
			{
				rf.left = bounds.left;
				rf.right = bounds.right;
				rf.top = bounds.top;
				rf.bottom = bounds.bottom;
			} else
			{
				rf.left = bounds.left+1+ins;
				rf.right = rf.left+fIconSize;
				rf.top = bounds.top+(bounds.height()/2-fIconSize/2.f);
				rf.bottom = rf.top+fIconSize;
			}
			Paint pnt = new Paint();

			pnt.setAntiAlias(true);
			pnt.setFilterBitmap(true);
			canvas.drawBitmap(bm, null, rf, pnt);
		}
		
		if (!dispTxt.isEmpty())
		{
			// '~' splits the text into a left part and a right part; right-aligned style joins the
			// first two with a space, and any pieces after the second are ignored.
			String[] pieces = dispTxt.split("~");

			if ((obj.mStyle & 4) == 4)
			{
				if (pieces.length > 1)
					canvas.drawText(pieces[0]+" "+pieces[1], x, y, textPaint);
				else
					canvas.drawText(pieces[0], x, y, textPaint);
			} else
			{
				canvas.drawText(pieces[0], x, y, textPaint);
				if (pieces.length > 1)
				{
					textPaint.setTextAlign(Paint.Align.RIGHT);
					x = bounds.right-ins;
					canvas.drawText(pieces[1], x, y, textPaint);
				}
			}
		}	
	}

	private void onDrawButtonObjs(Canvas canvas)
	{
		float fIconSize = bounds.height()-bounds.height()/3.0f;
		int isz = (int)fIconSize;
		int ins = isz/4;
		int fcol;
		int bcol;

		if ((obj.mFlags & 0x1000) != 0) // disabled
		{
			bcol = this.bcol[3];
			fcol = this.tcol[3];
		} else
		{
			bcol = this.bcol[obj.mState];
			fcol = this.tcol[obj.mState];
		}
		// The highlight bit is cleared here, so it affects a single draw only; each channel is
		// raised by 16 and capped at 255, so 0xF8 becomes 0xFF.
		if ((obj.mFlags & 1) != 0) // highlight element
		{
			obj.mFlags &= ~1;
			int red = (bcol >> 16) & 0xff;
			int green = (bcol >> 8) & 0xff;
			int blue = bcol & 0xff;

			if (red < 240)
				red += 16;
			else
				red = 255;
			if (green < 240)
				green += 16;
			else
				green = 255;
			if (blue < 240)
				blue += 16;
			else
				blue = 255;
			bcol = 0xff000000 | (red << 16) | (green << 8) | blue;
		}
		int state = obj.mState;

		// ins doubles as the corner radius, which DrawButtonArea caps at 4.
		if ((obj.mStyle & 0x8000) != 0x8000) // icon not used as background
			DrawButtonArea(canvas, bounds, bcol, state, ins);
		// The shadow offset flips between state 1 and the other states.
		if (state == 1)
			textPaint.setShadowLayer(1, 1, 1, bcol);
		else
			textPaint.setShadowLayer(1, -1, -1, bcol);

		Bitmap bm;

		// Only type 3 picks its bitmap and text by state; other types always use index 0.
		if (obj.mType != 3)
			bm = obj.mBmp[0];
		else
			bm = obj.mBmp[state];

		textPaint.setColor(fcol);
		int y = bounds.top+(int)(bounds.height()/2-(textPaint.descent()+textPaint.ascent())/2.f);
		int x;
		if ((obj.mStyle & 2) == 2) // centered
		{
			textPaint.setTextAlign(Paint.Align.CENTER);
			x = bounds.left+bounds.width()/2;
		} else if ((obj.mStyle & 4) == 4) // right aligned
		{
			textPaint.setTextAlign(Paint.Align.RIGHT);
			x = bounds.right-ins;
		} else
		{
			textPaint.setTextAlign(Paint.Align.LEFT);
			x = bounds.left+ins;
			// Unlike the static renderer, the icon offset applies here even when style 0x8000 is
			// set.
			if (bm != null)
				x += ins + fIconSize;
		}

		String dispTxt;

		if (obj.mType == 10 && ((obj.mStyle & 0x80) == 0))
		{
			dispTxt = obj.mDispText[0];
		} else if (obj.mType != 3)
		{
			dispTxt = obj.mDispText[0]+obj.mDispValue;
		} else
		{
			dispTxt = obj.mDispText[state]+obj.mDispValue;
		}
		if (dispTxt.isEmpty() && bm != null)
		{
			// icon only: move the icon inset to the aligned position
			if ((obj.mStyle & 2) == 2)
				ins = bounds.width()/2-(int)(fIconSize/2.f);
			else if ((obj.mStyle & 4) == 4)
				ins = bounds.width()-ins-isz;
		}
		if (bm != null)
		{
			RectF rf = new RectF();
			if ((obj.mStyle & 0x8000) == 0x8000)
			{
				rf.left = bounds.left;
				rf.right = bounds.right;
				rf.top = bounds.top;
				rf.bottom = bounds.bottom;
			} else
			{
				rf.left = bounds.left+1+ins;
				rf.right = rf.left+fIconSize;
				rf.top = bounds.top+(bounds.height()/2-fIconSize/2.f);
				rf.bottom = rf.top+fIconSize;
			}
			Paint pnt = new Paint();

			pnt.setAntiAlias(true);
			pnt.setFilterBitmap(true);
			canvas.drawBitmap(bm, null, rf, pnt);
		}
		
		if (!dispTxt.isEmpty())
		{
			String[] pieces = dispTxt.split("~");

			if ((obj.mStyle & 4) == 4)
			{
				if (pieces.length > 1)
					canvas.drawText(pieces[0]+" "+pieces[1], x, y, textPaint);
				else
					canvas.drawText(pieces[0], x, y, textPaint);
			} else
			{
				canvas.drawText(pieces[0], x, y, textPaint);
				if (pieces.length > 1)
				{
					textPaint.setTextAlign(Paint.Align.RIGHT);
					x = bounds.right-ins;
					canvas.drawText(pieces[1], x, y, textPaint);
				}
			}
		}	
		// Types 2 and 10 draw once in state 1, then drop back to state 0 and schedule a redraw, so
		// the pressed look lasts one frame.
		if ((obj.mType == 2 && obj.mState == 1) || (obj.mType == 10 && obj.mState == 1))// reset button state
		{
			obj.mState = 0;
			invalidate();
		}
	}

	private void onDrawScrollObjs(Canvas canvas)
	{
		float fIconSize = bounds.height()-bounds.height()/3.0f;
		int isz = (int)fIconSize;
		int ins = isz/4;
		int fcol;
		int bcol;

		if ((obj.mFlags & 0x1000) != 0) // disabled
		{
			bcol = this.bcol[3];
			fcol = this.tcol[3];
		} else
		{
			// The colours ignore the state, which only selects the text.
			bcol = this.bcol[0];
			fcol = this.tcol[0];
		}
		// The track always uses the state 1 gradient.
		DrawButtonArea(canvas, bounds, bcol, 1, ins);
		textPaint.setShadowLayer(1, 1, 1, bcol);

		int state = obj.mState;
		Bitmap bm = obj.mBmp[0];
		int boundsRight = bounds.right;

		textPaint.setColor(fcol);
		int y = bounds.top+(int)(bounds.height()/2-(textPaint.descent()+textPaint.ascent())/2.f);
		int x;
		if ((obj.mStyle & 2) == 2) // centered
		{
			textPaint.setTextAlign(Paint.Align.CENTER);
			x = bounds.left+bounds.width()/2;
		} else if ((obj.mStyle & 4) == 4) // right aligned
		{
			textPaint.setTextAlign(Paint.Align.RIGHT);
			// A right icon pulls bounds.right in temporarily so the text clears it; it is restored
			// from boundsRight.
			if (obj.mBmp[1] != null)
				bounds.right -= ins+fIconSize;
			x = bounds.right-ins;
		} else
		{
			textPaint.setTextAlign(Paint.Align.LEFT);
			x = bounds.left+ins;
			if (bm != null)
				x += ins + fIconSize;
		}
		String dispTxt = obj.mDispText[state]+obj.mDispValue;
		if (!dispTxt.isEmpty())
		{
			String[] pieces = dispTxt.split("~");

			if ((obj.mStyle & 4) == 4)
			{
				if (pieces.length > 1)
					canvas.drawText(pieces[0]+" "+pieces[1], x, y, textPaint);
				else
					canvas.drawText(pieces[0], x, y, textPaint);
			} else
			{
				canvas.drawText(pieces[0], x, y, textPaint);
				if (pieces.length > 1)
				{
					textPaint.setTextAlign(Paint.Align.RIGHT);
					if (obj.mBmp[1] != null)
						bounds.right -= ins+fIconSize;
					x = bounds.right-ins;
					canvas.drawText(pieces[1], x, y, textPaint);
				}
			}
		}
		// The right edge is restored before the icons are placed, so the right icon sits at the
		// real edge.
		bounds.right = boundsRight;
		if (bm != null || obj.mBmp[1] != null)
		{
			Paint pnt = new Paint();

			pnt.setAntiAlias(true);
			pnt.setFilterBitmap(true);
			RectF rf = new RectF();
			rf.top = bounds.top+(bounds.height()/2-fIconSize/2.f);
			rf.bottom = rf.top+fIconSize;
			if (bm != null)
			{
				rf.left = bounds.left+1+ins;
				rf.right = rf.left+fIconSize;
				canvas.drawBitmap(bm, null, rf, pnt);
			}
			if (obj.mBmp[1] != null)
			{
				rf.left = bounds.right-(ins+1)-fIconSize;
				rf.right = rf.left+fIconSize;
				canvas.drawBitmap(obj.mBmp[1], null, rf, pnt);
			}
		}
		// draw slider
		Rect slRect = new Rect(bounds);

		// The thumb is a square of side height minus 4, and the track's right end is pulled in by
		// that width plus 2 so a thumb at the maximum stays inside; bounds 200x46 give sliderWidth
		// 42 and a track from 2 to 156.
		slRect.top += 2;
		slRect.bottom -= 2;
		int sliderWidth = slRect.bottom-slRect.top;
		slRect.left += 2;
		slRect.right -= sliderWidth+2;

		double dValue = obj.mValue;

		// The (int) cast truncates toward zero: with min 0 and step 0.5, a value of 1.7 gives
		// iStep 3 and snaps to 1.5.
		if (((obj.mStyle & 0x40) == 0x40) && obj.mStep != 0.) // snap to step
		{
			int iStep = (int)((dValue - obj.mMin)/obj.mStep);
			dValue = obj.mMin + iStep * obj.mStep;
		}
		if (dValue < obj.mMin)
			dValue = obj.mMin;
		if (dValue > obj.mMax)
			dValue = obj.mMax;
		dValue -= obj.mMin;
		double trackStart = slRect.left;
		double trackEnd = slRect.right;

		// Views too narrow for a track return before the thumb is drawn, leaving `slider`
		// unchanged.
		if (trackEnd < trackStart)
			return;

		double trackLength = trackEnd-trackStart;

		double valueRange = obj.mMax-obj.mMin;

		// A zero range would divide by zero, so no thumb is drawn.
		if (valueRange == 0.f)
			return;
		else
		{
			// Continuing the example with min 0, max 10 and value 5: the track length is 154, so
			// valueX = 2 + 77 = 79 and the thumb spans 79 to 121.
			int valueX = slRect.left+(int)(trackLength*(dValue/valueRange));
			if (valueX < slRect.left)
				valueX = slRect.left;
			if (valueX > slRect.right)
				valueX = slRect.right;
			slRect.left = valueX;
			slRect.right = valueX+sliderWidth;
		}
		int col;

		if ((obj.mFlags & 0x1000) != 0)
			col = 3;
		else
			col = 2;
		slRect.left += 1;
		slRect.right -= 1;
		slRect.top += 1;
		slRect.bottom -= 1;
		// The thumb uses bcol[2], or bcol[3] when disabled, drawn translucent through state 3.
		DrawButtonArea(canvas, slRect, this.bcol[col], 3, ins);
		if (slider == null)
			slider = new Rect();
		slider.set(slRect);
	}

	private void onDrawBarObjs(Canvas canvas)
	{
		float fIconSize = bounds.height()-bounds.height()/3.0f;
		int isz = (int)fIconSize;
		int ins = isz/4;
		int fcol;
		int bcol;

		if ((obj.mFlags & 0x1000) != 0) // disabled
		{
			bcol = this.bcol[3];
			fcol = this.tcol[3];
		} else
		{
			bcol = this.bcol[0];
			fcol = this.tcol[0];
		}
		if (bcol != this.bcol[4])
		{
			Paint fillpnt = new Paint();

			fillpnt.setStyle(Paint.Style.FILL);
			fillpnt.setColor(bcol);
			canvas.drawRect(bounds, fillpnt);
		}
		textPaint.setShadowLayer(0, 0, 0, 0);
		int state = obj.mState;
		Bitmap bm = obj.mBmp[0];
		int boundsRight = bounds.right;

		textPaint.setColor(fcol);
		int y = bounds.top+(int)(bounds.height()/2-(textPaint.descent()+textPaint.ascent())/2.f);
		int x;
		if ((obj.mStyle & 2) == 2) // centered
		{
			textPaint.setTextAlign(Paint.Align.CENTER);
			x = bounds.left+bounds.width()/2;
		} else if ((obj.mStyle & 4) == 4) // right aligned
		{
			textPaint.setTextAlign(Paint.Align.RIGHT);
			if (obj.mBmp[1] != null)
				bounds.right -= ins+fIconSize;
			x = bounds.right-ins;
		} else
		{
			textPaint.setTextAlign(Paint.Align.LEFT);
			x = bounds.left+ins;
			if (bm != null)
				x += ins + fIconSize;
		}
		String dispTxt = obj.mDispText[state]+obj.mDispValue;
		if (!dispTxt.isEmpty())
		{
			String[] pieces = dispTxt.split("~");

			if ((obj.mStyle & 4) == 4)
			{
				if (pieces.length > 1)
					canvas.drawText(pieces[0]+" "+pieces[1], x, y, textPaint);
				else
					canvas.drawText(pieces[0], x, y, textPaint);
			} else
			{
				canvas.drawText(pieces[0], x, y, textPaint);
				if (pieces.length > 1)
				{
					textPaint.setTextAlign(Paint.Align.RIGHT);
					if (obj.mBmp[1] != null)
						bounds.right -= ins+fIconSize;
					x = bounds.right-ins;
					canvas.drawText(pieces[1], x, y, textPaint);
				}
			}
		}
		bounds.right = boundsRight;
		if (bm != null || obj.mBmp[1] != null)
		{
			Paint pnt = new Paint();

			pnt.setAntiAlias(true);
			pnt.setFilterBitmap(true);
			RectF rf = new RectF();
			rf.top = bounds.top+(bounds.height()/2-fIconSize/2.f);
			rf.bottom = rf.top+fIconSize;
			if (bm != null)
			{
				rf.left = bounds.left+1+ins;
				rf.right = rf.left+fIconSize;
				canvas.drawBitmap(bm, null, rf, pnt);
			}
			if (obj.mBmp[1] != null)
			{
				rf.left = bounds.right-(ins+1)-fIconSize;
				rf.right = rf.left+fIconSize;
				canvas.drawBitmap(obj.mBmp[1], null, rf, pnt);
			}
		}
		// draw bar
		Rect slRect = new Rect(bounds);

		slRect.top += 2;
		slRect.bottom -= 2;
		slRect.left += 2;
		// No room is reserved for a thumb, so the track spans the full inset width.
		slRect.right -= 2;

		double dValue = obj.mValue;

		if (((obj.mStyle & 0x40) == 0x40) && obj.mStep != 0.) // snap to step
		{
			int iStep = (int)((dValue - obj.mMin)/obj.mStep);
			dValue = obj.mMin + iStep * obj.mStep;
		}
		if (dValue < obj.mMin)
			dValue = obj.mMin;
		if (dValue > obj.mMax)
			dValue = obj.mMax;
		dValue -= obj.mMin;
		double trackStart = slRect.left;
		double trackEnd = slRect.right;

		if (trackEnd < trackStart)
			return;

		double trackLength = trackEnd-trackStart;

		double valueRange = obj.mMax-obj.mMin;

		if (valueRange == 0.f)
			return;
		else
		{
			int valueX = slRect.left+(int)(trackLength*(dValue/valueRange));
			if (valueX < slRect.left)
				valueX = slRect.left;
			if (valueX > slRect.right)
				valueX = slRect.right;
			// The bar fills from the track start up to the value; a 200 px view at 25% gives a
			// right edge of 2 + 49 = 51.
			slRect.right = valueX;
		}
		int col;

		if ((obj.mFlags & 0x1000) != 0)
			col = 3;
		else
			col = 2;
		// The bar uses a fixed corner radius of 2 rather than the icon inset.
		DrawButtonArea(canvas, slRect, this.bcol[col], 3, 2);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (obj == null)
			return;

		// The hidden flag 0x2000 suppresses all drawing, including the background.
		if ((obj.mFlags & 0x2000) != 0) // hidden
			return;

		if (obj.mType == 1 || obj.mType == 5)
			onDrawStaticObjs(canvas);
		else if (obj.mType == 4)
			onDrawScrollObjs(canvas);
		else if (obj.mType == 6)
			onDrawBarObjs(canvas);
		else
			onDrawButtonObjs(canvas);
	}
}
