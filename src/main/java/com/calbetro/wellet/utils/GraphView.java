/*
 * Draws a scrollable, pinch-zoomable line chart of DataSeries points on a SurfaceView.
 * initDataSeriesAxis turns each point's x and y into screen positions (axisX, axisY). Scroll and
 * pinch gestures then shift or stretch those stored positions in place, and drawGraph repaints
 * from them after each change. Positions depend on the view size, so surfaceCreated rebuilds them
 * once the width and height are known. A y of -1 marks a missing value, and a tapped point shows
 * its value in a bitmap bubble.
 */
package com.calbetro.wellet.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.calbetro.welletbluetooth.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class GraphView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Called when a pinch brings the point spacing within 10 px of its lower or upper bound;
	 * handle() then holds back further calls for three seconds.
	 */
	public interface ZoomListener{
		public void onReachMaximumZoom();
		public void onReachMinimumZoom();
	}
	public static int lineColor = 0xFF0077CC;
	public static int lineThickness = 3;
	public static int horizontalLinesColor = 0xFF999999;
	public static int horizontalLinesThickness = 2;
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.ENGLISH);
	private static final DecimalFormat oneDecimal = new DecimalFormat("#,##0.0");
	/**
	 * Points in display order; their axisX and axisY are overwritten in place whenever the chart
	 * is placed, scrolled or zoomed.
	 */
	ArrayList<DataSeries> datum;
	int layoutH, layoutW;
	protected boolean isRefreshing;
	/**
	 * Set from the first scale event of a pinch so the zoom centre does not drift; -1 means no
	 * pinch is under way.
	 */
	protected float scaleFocusX = -1;
	/**
	 * Inner margins in pixels. The drawn window runs from viewportMin+screenOffsetXMin to
	 * viewportMax-screenOffsetXMax, and y values map between screenOffsetYMin above the bottom and
	 * screenOffsetYMax below the top.
	 */
	protected float screenOffsetXMin = 100;
	protected float screenOffsetXMax = 50;
	protected float screenOffsetYMin = 100;
	protected float screenOffsetYMax = 100;
	protected int rangeValueMin = Integer.MAX_VALUE, rangeValueMax = Integer.MIN_VALUE;

	/**
	 * diffX is the pixel distance between consecutive x steps and changes with zoom; diffY is
	 * pixels per unit of y.
	 */
	float diffX, diffY;
	private int maxDiffX=200;
	private int minDiffX=60;
	private int viewportMin=-1;
	private int viewportMax=-1;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector translateDetector;
	private int scrollOffsetX=-20;
	Paint paint;
	private String indicatorText="48.0";
	private float indicatorDrawTextX;
	private float indicatorDrawTextY;
	private float indicatorDrawLineX;
	private float indicatorDrawLineY;
	private int indicatorIndex=-1;
	private float indicatorDrawX;
	private float indicatorDrawY;
	private boolean drawIndicator;
	private Bitmap indicatorBitmap;
	private int indicatorW;
	private int indicatorH;

	private float dataPointsRadius=15;
	private double radius=15;
	private int circleRadius=6;
	private float horizontalLabelHeight=50;
	private Context mContext;

	private float verticalLabelTextSize;

	private int verticalDiffRange;

	private float horizontalLabelTextSize;

	private float borderLinesThickness;

	private float indicatorLineThickness;

	private float indicatorTextsize;

	private float distanceToSeeNodeIndicator=50;

	/**
	 * The two attribute constructors, used when a layout file inflates the view, init with the
	 * indicator bitmap both screens pass here.
	 */
	public GraphView(Context context,int indicatorRes, Long timestampMonthAgo) {
		super(context);
		mContext = context;
		initDefaultValue(context);
		init(context,indicatorRes);

	}

	public GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initDefaultValue(context);
		init(context, R.drawable.trend_ico_indicator);
	}

	public GraphView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initDefaultValue(context);
		init(context, R.drawable.trend_ico_indicator);
	}

	/**
	 * Formats with one decimal and thousands grouping, using the default locale's symbols, so
	 * 1234.56 becomes 1,234.6 in an English locale.
	 */
	public static String formatFloat(double floatValue){
		return oneDecimal.format(floatValue);
	}

	ZoomListener onZoomListener;

	public void setOnZoomListener(ZoomListener onZoomListener) {
		this.onZoomListener = onZoomListener;
	}

	/**
	 * Converts every size to pixels for this screen and resets zoom: diffX starts at twice
	 * minDiffX (40dp) and scrollOffsetX at half of that, which places x 0 at 20dp plus
	 * screenOffsetXMin. setDatum calls this again, so new data discards any zoom the user made.
	 */
	void initDefaultValue(Context context){
		maxDiffX = Convert.convertDpToPixel(200, context);
		minDiffX = Convert.convertDpToPixel(20, context);
		diffX = minDiffX*2;
		diffY = minDiffX*2;
		scrollOffsetX = (int) (diffX/2);
		screenOffsetXMin = Convert.convertDpToPixel(33, context);		
		screenOffsetXMax = Convert.convertDpToPixel(17, context);
		screenOffsetYMin = Convert.convertDpToPixel(33, context);
		screenOffsetYMax = Convert.convertDpToPixel(33, context);

		dataPointsRadius = Convert.convertDpToPixel(5, context);
		circleRadius = Convert.convertDpToPixel(2, context);
		radius = Convert.convertDpToPixel(5, context);
		horizontalLabelHeight = Convert.convertDpToPixel(17, context);
		distanceToSeeNodeIndicator = Convert.convertDpToPixel(17, context);
		
		verticalLabelTextSize = Convert.convertSpToPx(14, context);
		horizontalLabelTextSize = Convert.convertSpToPx(14, context);
		horizontalLinesThickness = Convert.convertDpToPixel(0.6f, context);
		lineThickness = Convert.convertDpToPixel(1, context);
		borderLinesThickness = Convert.convertDpToPixel(1.3f, context);
		indicatorLineThickness = Convert.convertDpToPixel(0.6f, context);
		indicatorTextsize = Convert.convertSpToPx(9, context);
	}

	private void init(Context context, int indicatorRes) {
		getHolder().addCallback(this);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);

		indicatorBitmap = BitmapFactory.decodeResource(getResources(), indicatorRes);
		indicatorW = indicatorBitmap.getWidth();
		indicatorH = indicatorBitmap.getHeight();
		
		datum = new ArrayList<DataSeries>();

		scaleDetector =
				new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						if(datum==null || datum.size()==0) return true;
						if(scaleFocusX==-1){
							scaleFocusX = detector.getFocusX();
						}
						// Zoom applies only while the pinch centre is inside the viewport and the
						// new spacing stays strictly between minDiffX and maxDiffX, so diffX never
						// leaves that range.
						if(scaleFocusX>viewportMin && scaleFocusX<viewportMax
								&& (diffX*detector.getScaleFactor())>minDiffX && (diffX*detector.getScaleFactor())<maxDiffX){
							if(scaleDataSeries(scaleFocusX, detector.getScaleFactor())){
								diffX *= detector.getScaleFactor();
							}
							drawGraph();
						}
						// Near either bound the listener is called, and handle() then mutes
						// further calls for three seconds even while the pinch goes on.
						if(!isRefreshing){
							if(diffX<=(minDiffX+10) && onZoomListener!=null) {
								onZoomListener.onReachMinimumZoom();
								handle();
							}
							if(diffX>=(maxDiffX-10) && onZoomListener!=null) {//check if zoom to maximum than handle
								onZoomListener.onReachMaximumZoom();//check if zoom to maximum than handle
								handle();
							}
						}
						return true;
					}
				});
		translateDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is the previous finger x minus the current one, so dragging left moves
				// every point left.
				scrollDataSeries(distanceX);
				drawGraph();
				return true;
			}
			@Override
			public boolean onDown(MotionEvent e) {
				// A hit selects that point and formats its y as the indicator text; a miss keeps
				// any earlier selection. Only a hit returns true.
				int t=checkTapNode(e.getX(), e.getY());
				if(t>=0){//nhan dung toa do node
					indicatorIndex = t;
					indicatorText = formatFloat(datum.get(indicatorIndex).y)+"";
				}
				drawGraph();
				return t==-1?false:true;
			}
		});


	}

	protected void handle() {
		isRefreshing = true;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				isRefreshing = false;
			}
		}, 3000);

	}

	public void setDatum(ArrayList<DataSeries> datum) {
		this.datum = datum;
		indicatorIndex=-1;
		initDefaultValue(mContext);
		initDataSeriesAxis();
		// When more points exist than fit in the width, everything scrolls so the last point sits
		// screenOffsetXMin from the right edge. Before the surface exists layoutW is 0, and
		// surfaceCreated recomputes all positions. An empty list has nothing to scroll.
		if(!datum.isEmpty() && datum.size()> (layoutW/diffX-1)){
			scrollDataSeries(datum.get(datum.size()-1).axisX-layoutW+screenOffsetXMin);
		}
		drawGraph();
	}


	/**
	 * Returns the first point in list order that lies inside the drawn window and within twice
	 * radius (10dp) of the touch, or -1 if none does.
	 */
	private int checkTapNode(float x, float y) {
		for (int i = 0; i < datum.size(); i++) {
			DataSeries item = datum.get(i);
			if(item.axisX<viewportMin+screenOffsetXMin) continue;
			if(item.axisX>(viewportMax-screenOffsetXMax)) continue;
			double distance = Math.sqrt(Math.pow(item.axisX - x, 2) + Math.pow(item.axisY - y, 2));
			if (distance <= radius*2) {
				Log.e("GraphTap", "checkTapNode:"+i);
				return i;
			}
		}
		return -1;
	}

	private void scrollDataSeries( float distanceX) {
		for (int i = 0; i < datum.size(); i++) {
			datum.get(i).axisX-=distanceX;
		}
	}

	/**
	 * Each new axisX is scalePointX plus the old distance times scaleFactor. With focus 200 and
	 * factor 1.1, a point at 300 moves to 310, while a point at the focus stays put. It always
	 * returns true.
	 */
	private boolean scaleDataSeries(float scalePointX, float scaleFactor) {
		for (int i = 0; i < datum.size(); i++) {
			DataSeries item = datum.get(i);
			float shift = (item.axisX-scalePointX)*(scaleFactor-1);
			item.axisX+=shift;
		}
		return true;
	}

	/**
	 * Takes the smallest and largest y that is not -1, widens each by 5 and truncates it to a
	 * multiple of 5, then derives diffY and a label step of one fifth of the range. For values 62
	 * and 71 this gives 55 to 75, with labels every 4. axisY is flipped, so the minimum sits
	 * screenOffsetYMin above the bottom and the maximum sits screenOffsetYMax below the top.
	 */
	private void initDataSeriesAxis(){
		rangeValueMax = Integer.MIN_VALUE;
		rangeValueMin = Integer.MAX_VALUE;
		for (int i = 0; i < datum.size(); i++) {
			if(datum.get(i).y==-1) continue;
			if(datum.get(i).y>rangeValueMax) rangeValueMax=(int)datum.get(i).y;
			if(datum.get(i).y<rangeValueMin) rangeValueMin = (int)datum.get(i).y;
		}
		if(rangeValueMax<rangeValueMin) rangeValueMax = rangeValueMin;
		rangeValueMin = rangeValueMin-5;
		rangeValueMin = (rangeValueMin/5)*5;
		rangeValueMax = rangeValueMax+5;
		rangeValueMax = (rangeValueMax/5)*5;
		diffY = (layoutH-screenOffsetYMax-screenOffsetYMin)/(rangeValueMax-rangeValueMin);
		verticalDiffRange  = (rangeValueMax-rangeValueMin)/5;
		for (int i = 0; i < datum.size(); i++) {
			datum.get(i).axisX = datum.get(i).x*diffX+scrollOffsetX+screenOffsetXMin;
			datum.get(i).axisY = layoutH-((datum.get(i).y-rangeValueMin)*diffY+screenOffsetYMin);
		}
	}

	public void setViewportMax(int viewportMax) {
		this.viewportMax = viewportMax;
	}
	public void setViewportMin(int viewportMin) {
		this.viewportMin = viewportMin;
	}

	/**
	 * Repaints everything only when lockCanvas gives a canvas; it gives null while no surface
	 * exists. The layers are ordered so that drawBorder's white margins cover whatever circles and
	 * the indicator line leave outside the window, and the vertical labels then go on top of the
	 * left margin.
	 */
	void drawGraph(){
		Canvas canvas = getHolder().lockCanvas();
		if(canvas!=null){
			canvas.drawColor(Color.WHITE);
			drawHorizontalLines(canvas);

			drawDataSeries(canvas);

			drawNodeCircle(canvas);

			drawIndicator(canvas);

			drawHorizontalLabel(canvas);

			drawBorder(canvas);
			drawVerticalLabel(canvas);
			getHolder().unlockCanvasAndPost(canvas);
		}
	}

	private void drawVerticalLabel(Canvas canvas) {
		paint.setColor(0xFF666666);
		paint.setTextSize(verticalLabelTextSize);
		paint.setTextAlign(Paint.Align.CENTER);

		// Labels run from rangeValueMin up to and including rangeValueMax in steps of
		// verticalDiffRange, at a fixed x of 40 px.
		for (int verticalX = rangeValueMin; verticalX < rangeValueMax+verticalDiffRange; verticalX+=verticalDiffRange) {
			canvas.drawText(""+verticalX, 40, layoutH-screenOffsetYMin-((verticalX-rangeValueMin)*diffY), paint);
		}
	}

	private void drawBorder(Canvas canvas) {
		paint.setColor(Color.WHITE);
		canvas.drawRect(0, 0, viewportMin+screenOffsetXMin, layoutH, paint);
		canvas.drawRect(viewportMax-screenOffsetXMax, 0, layoutW, layoutH, paint);

		paint.setColor(horizontalLinesColor);
		paint.setStrokeWidth(borderLinesThickness);
		canvas.drawLine(viewportMin+screenOffsetXMin, 0, viewportMin+screenOffsetXMin, layoutH, paint);
		canvas.drawLine(viewportMax-screenOffsetXMax, 0, viewportMax-screenOffsetXMax, layoutH, paint);
	}

	/**
	 * A nodeLabel may hold several lines split on newline. Line li is drawn li text heights lower,
	 * starting horizontalLabelHeight below the line that sits screenOffsetYMin above the bottom.
	 */
	private void drawHorizontalLabel(Canvas canvas) {
		for (int i = 0; i < datum.size(); i++) {
			float x = datum.get(i).axisX;
			if(x<viewportMin+screenOffsetXMin) continue;
			if(x>(viewportMax-screenOffsetXMax)) continue;
			paint.setColor(0xFF999999);
			paint.setTextSize(horizontalLabelTextSize);
			paint.setTextAlign(Paint.Align.CENTER);
			String labels[] = datum.get(i).nodeLabel.split("\n");
			for (int li = 0; li < labels.length; li++) {
				canvas.drawText(labels[li], x, layoutH-(screenOffsetYMin-horizontalLabelHeight-(horizontalLabelTextSize*li)), paint);
			}
		}
	}

	/**
	 * Draws each valued point as a ring: a lineColor circle with a white circle circleRadius
	 * smaller inside. It tests only the bare viewport, so rings in the margins are later covered
	 * by drawBorder.
	 */
	void drawNodeCircle(Canvas canvas){
		for (int i = 0; i < datum.size(); i++) {
			float x = datum.get(i).axisX;
			float y =datum.get(i).axisY;
			if(datum.get(i).y==-1) continue;
			if(x<viewportMin) continue;
			if(x>viewportMax) continue;
			paint.setColor(lineColor);
			canvas.drawCircle(x, y, dataPointsRadius, paint);
			if(circleRadius>0){
				paint.setColor(Color.WHITE);
				canvas.drawCircle(x, y, dataPointsRadius-circleRadius, paint);
			}

		}
	}

	/**
	 * Centres the bitmap bubble above the selected point, clear of the ring by dataPointsRadius
	 * plus 1dp. The value text sits 8dp below the bubble's top, and a line crosses the viewport at
	 * the point's height.
	 */
	void drawIndicator(Canvas canvas){
		if(indicatorIndex!=-1 && datum.get(indicatorIndex).y!=-1){
			float x = datum.get(indicatorIndex).axisX;
			float y = datum.get(indicatorIndex).axisY;

			indicatorDrawX = x - indicatorW/2-Convert.convertDpToPixel(1, getContext());
			indicatorDrawY = y- indicatorH-dataPointsRadius - Convert.convertDpToPixel(1, getContext());
			indicatorDrawTextX = x;
			indicatorDrawTextY = y- indicatorH + Convert.convertDpToPixel(8, getContext());
			indicatorDrawLineX = x;
			indicatorDrawLineY = y;
			canvas.drawBitmap(indicatorBitmap, indicatorDrawX, indicatorDrawY, paint);
			paint.setColor(Color.WHITE);
			paint.setTextSize(indicatorTextsize);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(indicatorText, indicatorDrawTextX, indicatorDrawTextY, paint);

			paint.setColor(0xFFFF7F66);
			paint.setStrokeWidth(indicatorLineThickness);
			canvas.drawLine(viewportMin, indicatorDrawLineY, viewportMax, indicatorDrawLineY, paint);
		}
	}

	void drawHorizontalLines(Canvas canvas){
		paint.setColor(horizontalLinesColor);
		paint.setStrokeWidth(horizontalLinesThickness);
		for (int i = 0; i < datum.size(); i++) {
			float x = datum.get(i).axisX;
			if(x<viewportMin+screenOffsetXMin) continue;
			if(x>(viewportMax-screenOffsetXMax)) continue;
			canvas.drawLine(x, 0, x, layoutH, paint);
		}
	}

	/**
	 * Joins each valued point to the next valued one and skips -1 entries, so a gap in the data is
	 * bridged by a straight line. The last point starts no segment.
	 */
	void drawDataSeries(Canvas canvas){
		paint.setColor(lineColor);
		paint.setStrokeWidth(lineThickness);
		for (int i = 0; i < datum.size()-1; i++) {
			if(datum.get(i).y==-1) continue;
			float x1 = datum.get(i).axisX;
			float y1 = datum.get(i).axisY;
			int i2=i+1;

			while(i2<datum.size() && datum.get(i2).y==-1){//tim xem co datapoint sau de ve duong noi ko, ko thi tim diem sau nua
				i2++;
			}

			// When no later point has a value, i2 equals the size, get throws, and the catch skips
			// that segment.
			try{
				float x2 = datum.get(i2).axisX;
				float y2 = datum.get(i2).axisY;
				// a and b are the slope and intercept of the line through both ends, used to clip
				// an end that falls outside the window. For (0,100) to (100,200), a is 1 and b is
				// 100, so clipping x1 to 30 gives y1 130.
				float a = (y2-y1)/(x2-x1);
				float b = (x2*y1 - y2*x1)/(x2-x1);
				if(x1<viewportMin+screenOffsetXMin){
					x1=viewportMin+screenOffsetXMin;
					y1 = a*x1+b;
				}
				if(x2>(viewportMax-screenOffsetXMax)){
					x2=viewportMax-screenOffsetXMax;
					y2 = a*x2+b;
				}
				canvas.drawLine(x1, y1, x2, y2, paint);
			}catch (Exception e) {}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Points already placed for a size keep their scroll and zoom; points first placed here
		// scroll to the latest one as setDatum does.
		float placedX = layoutW>0 && !datum.isEmpty() ? datum.get(0).axisX : Float.NaN;
		boolean fullWidth = viewportMin==0 && viewportMax==layoutW;
		layoutW = getWidth();
		layoutH = getHeight();
		// The viewport defaults to the full width only when neither setter has been used, and
		// then follows the width.
		if((viewportMin==-1 && viewportMax<=viewportMin) || fullWidth){
			viewportMin = 0;
			viewportMax = layoutW;
		}
		initDataSeriesAxis();
		if(!Float.isNaN(placedX)){
			// initDataSeriesAxis rebuilt axisX from the current diffX, so shifting by the change
			// in the first point's position restores the earlier scroll.
			scrollDataSeries(datum.get(0).axisX-placedX);
		}else if(!datum.isEmpty() && datum.size()> (layoutW/diffX-1)){
			scrollDataSeries(datum.get(datum.size()-1).axisX-layoutW+screenOffsetXMin);
		}

		drawGraph();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// A new size places the points and the viewport again, as a new surface does.
		if(width!=layoutW || height!=layoutH){
			surfaceCreated(holder);
		}else{
			drawGraph();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	/**
	 * Every event goes to the scale detector. The scroll and tap detector sees events only while
	 * no pinch is active, so a pinch never scrolls. Clearing scaleFocusX lets the next pinch pick
	 * up its own centre.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean res = scaleDetector.onTouchEvent(event);
		if(!scaleDetector.isInProgress()){
			scaleFocusX = -1;
			translateDetector.onTouchEvent(event);
		}
		return res;
	}

}
