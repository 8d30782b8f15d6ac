/*
 * Measures an ImageView so that it keeps its drawable's width-to-height ratio, fitting it to the
 * available width, the available height or both, as chosen by the fit attribute. The constructor
 * reads the layout attributes once into final fields, and every onMeasure pass uses them. Each
 * pass first works out the space left after padding. It then optionally caps that space at a
 * fraction of a chosen ancestor's size, and finally either forces exact specs derived from the
 * drawable's intrinsic size or falls back to the normal ImageView measurement.
 */
package com.dorrazo.sholawatnabidanrosul.sholawatnabi.pujasyarma.nisasabyan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
   /**
    * When only width fitting is on, the width keeps the incoming spec and the height is derived
    * from it.
    */
   private final boolean fitWidth;
   private final boolean fitHeight;
   /**
    * Id of the ancestor whose size caps this view; -1 means there is none.
    */
   private final int parentId;
   /**
    * Fraction of the ancestor's width used as a cap; the default of 1.0 together with a
    * heightRatio of 1.0 turns the cap off even when parentId is set.
    */
   private final double widthRatio;
   private final double heightRatio;

   public AspectRatioImageView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      // The TypedArray must be released with recycle once every attribute has been read.
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
      // fit is a bit set: bit 1 turns on width fitting and bit 2 turns on height fitting, so a
      // value of 3 enables both.
      this.fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
      this.fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
      this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
      this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
      this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
      a.recycle();
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int paddingX = this.getPaddingLeft() + this.getPaddingRight();
      int paddingY = this.getPaddingTop() + this.getPaddingBottom();
      // Taken from the spec's size whatever its mode, so an UNSPECIFIED spec contributes whatever
      // size it carries; padding larger than that size gives a negative value.
      double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
      double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;
      View p;
      ViewGroup.LayoutParams lp;
      // Limit the available size to a fraction of the referenced ancestor's size
      if(this.parentId != -1 && (this.widthRatio != 1.0D || this.heightRatio != 1.0D)) {
         // Walks up the parent chain until the id matches or the parent is no longer a View, which
         // ends the loop at the root.
         for(p = this.getParent() instanceof View ? (View)this.getParent() : null; p != null; p = p.getParent() instanceof View ? (View)p.getParent() : null) {
            if(p.getId() == this.parentId) {
               lp = p.getLayoutParams();
               if(lp != null) {
                  double x;
                  // A positive layout width is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT
                  // are negative, so they fall back to the ancestor's last measured width.
                  if(lp.width > 0) {
                     x = lp.width * this.widthRatio - paddingX;
                  } else {
                     x = p.getMeasuredWidth() * this.widthRatio - paddingX;
                  }

                  double y;
                  if(lp.height > 0) {
                     y = lp.height * this.heightRatio - paddingY;
                  } else {
                     y = p.getMeasuredHeight() * this.heightRatio - paddingY;
                  }

                  // The cap only ever shrinks the space, and a non-positive result is ignored.
                  // Example: an ancestor 1000 px wide with widthRatio 0.5 and 20 px of padding
                  // gives x = 480, so an available 680 becomes 480.
                  if(y > 0.0D && maxHeight > y) {
                     maxHeight = y;
                  }

                  if(x > 0.0D && maxWidth > x) {
                     maxWidth = x;
                  }
               }
               // Only the first ancestor with the id is used, even when it has no layout params.
               break;
            }
         }
      }

      Drawable d = this.getDrawable();
      if(d != null) {
         double intrinsicWidth;
         double intrinsicHeight;
         double scaleHeight;
         double scaleWidth;
         // With both fits on, the smaller of the two scales wins. Example: a 200x100 drawable in
         // 480x300 of space gives scales of 2.4 and 3.0, so 2.4 is used and the view is 480x240
         // plus padding.
         if(this.fitWidth && this.fitHeight) {
            intrinsicWidth = d.getIntrinsicWidth();
            intrinsicHeight = d.getIntrinsicHeight();
            // A non-positive intrinsic size gives no ratio to keep, so the view measures normally.
            if(intrinsicWidth > 0.0D && intrinsicHeight > 0.0D) {
               // abs keeps the scale positive when padding has pushed the available size below
               // zero.
               scaleWidth = Math.abs(maxWidth / intrinsicWidth);
               scaleHeight = Math.abs(maxHeight / intrinsicHeight);
               double scale = Math.min(scaleWidth, scaleHeight);
               // Adding 0.5 before truncating rounds to the nearest pixel.
               super.onMeasure(MeasureSpec.makeMeasureSpec((int)(intrinsicWidth * scale + 0.5D) + paddingX, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(scale * intrinsicHeight + 0.5D) + paddingY, MeasureSpec.EXACTLY));
            } else {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         } else if(this.fitWidth) {
            intrinsicWidth = d.getIntrinsicWidth();
            if(intrinsicWidth > 0.0D) {
               intrinsicHeight = d.getIntrinsicHeight();
               // Height is maxWidth times the drawable's height/width ratio, rounded. Example: a
               // 200x100 drawable with maxWidth 480 gets 240 plus vertical padding. The width spec
               // passes through unchanged, even when maxWidth was capped by the ancestor.
               super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(maxWidth * intrinsicHeight / intrinsicWidth + 0.5D) + paddingY, MeasureSpec.EXACTLY));
            } else {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         } else if(this.fitHeight) {
            intrinsicHeight = d.getIntrinsicHeight();
            if(intrinsicHeight > 0.0D) {
               intrinsicWidth = d.getIntrinsicWidth();
               // Mirror of the width case: width is maxHeight times the width/height ratio,
               // rounded, and the height spec passes through unchanged.
               super.onMeasure(MeasureSpec.makeMeasureSpec((int)(intrinsicWidth * maxHeight / intrinsicHeight + 0.5D) + paddingX, MeasureSpec.EXACTLY), heightMeasureSpec);
            } else {
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
         } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         }
      } else {
         // With no drawable there is no ratio, so the view measures like a plain ImageView.
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }

   }
}
