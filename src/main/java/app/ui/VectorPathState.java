package app.ui;

import android.graphics.Paint;

/**
 * Paint state of one vector path: stateful fill and stroke colors, alphas, trim fractions and
 * stroke geometry.
 */
public final class VectorPathState extends VectorPathBase {

	/** The color to fill the path. */
	public ColorStates fillColors;
	
	/** The kind of color to use for the stroke. */
	public ColorStates strokeColors;
	
	/** The width a path stroke. */
	public float strokeWidth = 0f;
	
	/** The opacity of a path stroke, from 0 to 1. */
	public float strokeAlpha = 1f;
	
	/** The opacity to fill the path with, from 0 to 1. */
	public float fillAlpha = 1f;
	
	/** Fraction. */
	public float trimPathStart = 0f;
	
	/** Fraction. */
	public float trimPathEnd = 1f;
	
	/** Fraction. */
	public float trimPathOffset = 0f;

	/** Line caps specify how the ends of a path are drawn */
	public Paint.Cap strokeLineCap = Paint.Cap.BUTT;
	
	/** Line joins specify how a join between two line segments is drawn. */
	public Paint.Join strokeLineJoin = Paint.Join.MITER;
	
	/** Sets the limit at which a sharp corner is drawn beveled. */
	public float strokeMiterLimit = 4f;

	/**
	 * Copy constructor. The ColorStates objects are shared, not duplicated, so a state change
	 * through one copy shows in the other.
	 */
	public VectorPathState(VectorPathState copy){
		super(copy);
		
		this.strokeColors = copy.strokeColors;
		this.strokeWidth = copy.strokeWidth;
		this.strokeAlpha = copy.strokeAlpha;
		this.fillColors = copy.fillColors;
		this.pathData = copy.pathData;
		this.fillAlpha = copy.fillAlpha;
		this.trimPathStart = copy.trimPathStart;
		this.trimPathEnd = copy.trimPathEnd;
		this.trimPathOffset = copy.trimPathOffset;
		this.strokeLineCap = copy.strokeLineCap;
		this.strokeLineJoin = copy.strokeLineJoin;
		this.strokeMiterLimit = copy.strokeMiterLimit;
	}
	

	@Override
	public final boolean onStateChange(int[] stateSet){
		// Uses |= rather than || so strokeColors is updated even when the fill already changed.
		boolean changed = fillColors.updateState(stateSet);
		changed |= strokeColors.updateState(stateSet);
		return changed;
	}

	@Override
	public final boolean isStateful(){
		// Both fillColors and strokeColors must be non-null here and in onStateChange.
		return fillColors.isStateful() || strokeColors.isStateful();
	}
	
	/**
	 * Gets the color for filling the path.
	 *
	 * @return The color for filling the path.
	 */
	public int getFillColor(){
		return fillColors.color;
	}
	

	/**
	 * Gets the alpha for filling the path (if not specified, the alpha is 1).
	 *
	 * @return The alpha for filling the path.
	 */
	public float getFillAlpha(){
		return fillAlpha;
	}
	
	/**
	 * Gets the color for stroking the path.
	 *
	 * @return The color for stroking the path.
	 */
	public int getStrokeColor(){
		return strokeColors.color;
	}
	

	/**
	 * Gets the alpha for stroking the path (if not specified, the alpha is 1).
	 *
	 * @return The alpha for stroking the path.
	 */
	public float getStrokeAlpha(){
		return strokeAlpha;
	}
	
	/**
	 * Gets the stroke's width in path's unit (if not specified the stroke width is 0).
	 *
	 * @return The stroke's width.
	 */
	public float getStrokeWidth(){
		return strokeWidth;
	}
	
	/**
	 * Gets the fraction of the path to trim from the end (if not specified, the trim path end
	 * is 1).
	 *
	 * @return The fraction of the path to trim from the end.
	 */
	public float getTrimPathEnd(){
		return trimPathEnd;
	}
	
	/**
	 * Gets the offset fraction for trimmed begin/end of the path (if not specified, the trim
	 * path offset is 0).
	 *
	 * @return The  offset fraction for trimmed begin/end of the path.
	 */
	public float getTrimPathOffset(){
		return trimPathOffset;
	}
	
	/**
	 * Gets the fraction of the path to trim from the beginning (if not specified, the trim path
	 * start is 0).
	 *
	 * @return The  fraction of the path to trim from the beginning.
	 */
	public float getTrimPathStart(){
		return trimPathStart;
	}
	
	/**
	 * Sets the color for filling the path.
	 *
	 * @param fillColor The color for filling the path.
	 */
	public void setFillColor(int fillColor){
		// Writes into the shared ColorStates, so every copy holding it sees the new color.
		fillColors.color = fillColor;
	}
	

	/**
	 * Sets the alpha for filling the path.
	 *
	 * @param fillAlpha The alpha for filling the path.
	 */
	public void setFillAlpha(float fillAlpha){
		this.fillAlpha = fillAlpha;
	}
	
	/**
	 * Sets the color for stroking the path.
	 *
	 * @param strokeColor The color for stroking the path.
	 */
	public void setStrokeColor(int strokeColor){
		strokeColors.color = strokeColor;
	}
	

	/**
	 * Sets the alpha for stroking the path.
	 *
	 * @param strokeAlpha The alpha for stroking the path.
	 */
	public void setStrokeAlpha(float strokeAlpha){
		this.strokeAlpha = strokeAlpha;
	}
	
	/**
	 * Sets the stroke's width.
	 *
	 * @param strokeWidth The stroke's width .
	 */
	public void setStrokeWidth(float strokeWidth){
		this.strokeWidth = strokeWidth;
	}
	
	/**
	 * Sets the fraction of the path to trim from the end.
	 *
	 * @param trimPathEnd The fraction of the path to trim from the end.
	 */
	public void setTrimPathEnd(float trimPathEnd){
		this.trimPathEnd = trimPathEnd;
	}
	
	/**
	 * Sets the offset fraction for trimmed begin/end of the path.
	 *
	 * @param trimPathOffset The offset fraction for trimmed begin/end of the path.
	 */
	public void setTrimPathOffset(float trimPathOffset){
		this.trimPathOffset = trimPathOffset;
	}
	
	/**
	 * Sets the fraction of the path to trim from the beginning.
	 *
	 * @param trimPathStart The fraction of the path to trim from the beginning.
	 */
	public void setTrimPathStart(float trimPathStart){
		this.trimPathStart = trimPathStart;
	}
	
	/**
	 * Leaves fillColors and strokeColors null. They must be set before any state or color method
	 * is called.
	 */
	public VectorPathState(){
	}
	
}
