/*
 * Collects the views of one flow-layout line and tracks how far the line reaches along the main
 * axis (lineStart, lineEnd) and across it (crossStart, crossSize). Callers call canFit before
 * addView. Later, setLineStart moves the line and setCrossSize resizes it; both keep the measured
 * length and thickness intact.
 */
package com.fendedex.model;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

final class FlowLine
{
  public FlowLine(int atMost, LayoutConfiguration configuration)
  {
    this.configuration = configuration;
    this.maxSize = atMost;
  }
  
  /**
   * getViews returns this same list, so callers read and change the line's contents directly.
   */
  private final List<View> views = new ArrayList<View>();
  private int lineSpacing = 0;
  private int extraPadding = 0;
  private int lineStart;
  private int lineEnd;
  public final void addView(View view)
  {
    addViewAt(this.views.size(), view);
  }
  
  /**
   * The offsets grow by spacing plus length whatever the index is. After each add, lineStart marks
   * where the added view begins and lineEnd marks where it ends. Example: lineEnd 78, spacing 8
   * and length 30 give lineStart 86 and lineEnd 116.
   */
  public final void addViewAt(int index, View view)
  {
    FlowLayout.LayoutParams layoutParams = (FlowLayout.LayoutParams)view.getLayoutParams();
    
    this.views.add(index, view);
    this.lineStart = this.lineEnd;
    this.lineStart += layoutParams.getSpacingLength();
    this.lineEnd = this.lineStart;
    this.lineEnd += layoutParams.getLength();
    
    // crossSize keeps the largest spacing-plus-thickness of any added view, and crossStart keeps
    // the largest spacing.
    this.crossSize = Math.max(this.crossSize, layoutParams.getSpacingThickness() + layoutParams.getThickness());
    this.crossStart = Math.max(this.crossStart, layoutParams.getSpacingThickness());
  }
  
  public final boolean canFit(View view)
  {
    int size;
    // orientation 0 lays views out horizontally
    if (this.configuration.getOrientation() == 0) {
      size = view.getMeasuredWidth();
    } else {
      size = view.getMeasuredHeight();
    }
    // The view's spacing counts too. Example: lineEnd 78, spacing 8, width 30, maxSize 100 gives
    // 116, so it does not fit.
    return this.lineEnd + ((FlowLayout.LayoutParams)view.getLayoutParams()).getSpacingLength() + size <= this.maxSize;
  }
  
  private final LayoutConfiguration configuration;
  private final int maxSize;
  public final int getLineSpacing()
  {
    return this.lineSpacing;
  }
  
  public final int getCrossSize()
  {
    return this.crossSize;
  }
  
  public final int getLineStart()
  {
    return this.lineStart;
  }
  
  public final int getExtraPadding()
  {
    return this.extraPadding;
  }
  
  private int crossStart;
  public final List<View> getViews()
  {
    return this.views;
  }
  
  private int crossSize;
  /**
   * Keeps the gap between crossSize and crossStart. Example: crossSize 40 and crossStart 10 give a
   * gap of 30, so setCrossSize(50) makes crossStart 20.
   */
  public final void setCrossSize(int size)
  {
    int thickness = this.crossSize - this.crossStart;
    
    this.crossSize = size;
    this.crossStart = (size - thickness);
  }
  
  public final void addLineSpacing(int amount)
  {
    this.lineSpacing += amount;
  }
  
  public final void addExtraPadding(int amount)
  {
    this.extraPadding += amount;
  }
  
  public final void setLineStart(int start)
  {
    int length = this.lineEnd - this.lineStart;
    
    this.lineStart = start;
    this.lineEnd = (start + length);
  }
}
