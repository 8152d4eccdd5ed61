/*
 * Collaborative whiteboard view: local touches become smoothed paths that are drawn at once and,
 * when the finger lifts, pushed as point lists to a Firebase board node, while a child listener
 * replays the paths pushed elsewhere. Every stroke, local or replayed, becomes a DrawShape holding
 * the paint that was current when it began, and onDraw paints the background, an optional bitmap,
 * then all shapes in order. Style changes never edit a paint in place; they append an altered copy
 * to a paint list whose last entry is the current paint. Stored coordinates and widths are the
 * view's values times scaleFactor, and replay divides them back.
 */
package com.telvifen.apps.postexoma.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.telvifen.apps.postexoma.model.PathDB;
import com.telvifen.apps.postexoma.model.Point;
import com.telvifen.apps.postexoma.model.PointDB;
import com.telvifen.apps.postexoma.paint.DrawPath;
import com.telvifen.apps.postexoma.paint.DrawShape;
import com.telvifen.apps.postexoma.paint.SavedState;
import com.telvifen.apps.postexoma.paint.SerializablePaint;
import com.telvifen.apps.postexoma.paint.SerializablePath;
import com.telvifen.apps.postexoma.util.Utils;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.List;

public class PaintView extends View {
    private float mCurrentX, mRemoteCurrentX;
    private float mCurrentY, mRemoteCurrentY;
    private float mStrokeWidth = 5.0f;
    private float lastWidth;
    /**
     * Multiplier between view pixels and stored board coordinates: a touch at (100, 50) is stored
     * as (400, 200), and a stored (400, 200) replays at (100, 50).
     */
    float scaleFactor = 4.0f;
    int lastColor;
    private int mBgColor = Color.WHITE;
    /**
     * Paint history: every style change appends a copy, so shapes created earlier keep the paint
     * they were given; the first entry comes from initPaint, and nothing in this view removes
     * entries.
     */
    private java.util.ArrayList<SerializablePaint> mPaintList = new java.util.ArrayList<SerializablePaint>();
    private int mLastDimensionW = -1;
    private int mLastDimensionH = -1;

    /**
     * Local and remote strokes keep separate current paths and positions, so replaying a remote
     * path between touch events does not disturb a local stroke in progress.
     */
    private SerializablePath mCurrentPath, mRemoteCurrentPath;

    private Bitmap mBgBitmap = null;
    private Paint mBgPaint;
    private boolean bPaintEnable = true;

    /**
     * Shapes are drawn by onDraw in insertion order, so later strokes cover earlier ones; this
     * list, not the paint list, is what instance state saves.
     */
    private java.util.ArrayList<DrawShape> mDrawShapes = new ArrayList<DrawShape>();

    private long startTime;


    boolean isPenMode = true;


    public PaintView(Context context) {
        super(context);
        init();
    }

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
        setDrawingCacheEnabled(true);
    }


    DatabaseReference myRef;
    /**
     * The colour pushed with local strokes; it starts as the first paint's own colour, black.
     */
    int mCurrentColor = Color.BLACK;

    String boardId;

    /**
     * Keys of the paths this view pushed. Their onChildAdded is not replayed, since they were
     * drawn while touching.
     */
    private java.util.HashSet<String> pushedKeys = new java.util.HashSet<String>();
    private ChildEventListener pathsListener;

    /**
     * Must run before any touch or style call: it adds the first paint that getCurrentPaint
     * depends on, and it sets myRef. Firebase calls onChildAdded for every existing path and then
     * for each new one, so the whole board is replayed. A listener from an earlier call is removed
     * first.
     */
    public void initPaint(String boardId) {
        mBgPaint = new Paint();
        mBgPaint.setAntiAlias(true);
        mBgPaint.setDither(true);

        SerializablePaint paint = new SerializablePaint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        mPaintList.add(paint);
        if (pathsListener != null)
            myRef.child("paths").removeEventListener(pathsListener);
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        this.boardId = boardId;
        myRef = database.getReference("boards").child(boardId);

        DatabaseReference pathsRef = myRef.child("paths");
        pathsListener = pathsRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                PathDB path = dataSnapshot.getValue(PathDB.class);
                reDrawPath(path, pushedKeys.contains(dataSnapshot.getKey()));
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (pathsListener != null)
            myRef.child("paths").removeEventListener(pathsListener);
    }

    /**
     * The path's paint is made current only while it is replayed; the local paint is restored
     * after it.
     */
    private void reDrawPath(PathDB pathDB, boolean pushedHere) {
        List<PointDB> pathPoints = pathDB.getPoints();
        // Paths pushed by this view were already drawn while touching, so only the others are
        // replayed, the connected user's earlier paths included.
        if (!pushedHere) {
            // lastWidth already holds the divided view width, and setStrokeWidthColor takes a
            // width as is, so the restored width matches the one from before the replay.
            lastColor = mCurrentColor;
            lastWidth = mStrokeWidth;
            // setRemoteWidthColor divides the stored width by scaleFactor, so a stored 20 becomes
            // a 5 pixel stroke; the int cast drops any fraction of the stored width first.
            setRemoteWidthColor((int) pathDB.getWidth(), Utils.getColorAsInt(pathDB.getColor()));
            // now path is reconstituted , call paint method to whiteBoard

            if (pathPoints != null && !pathPoints.isEmpty())
                for (int j = 0; j < pathPoints.size(); j++) {
                    PointDB point = pathPoints.get(j);
                    // The first point starts a new remote shape, the last closes it with a line,
                    // and the rest add smoothed curves; a single-point path only starts a shape,
                    // and a two-point path goes straight from start to line.
                    if (j == 0) {
                        touchRemoteDown(point.getPoint().X / scaleFactor, point.getPoint().Y / scaleFactor);
                        invalidate();
                    } else if (j == pathPoints.size() - 1) {
                        touchRemoteUp(point.getPoint().X / scaleFactor, point.getPoint().Y / scaleFactor);
                        invalidate();
                    } else {
                        touchRemoteMove(point.getPoint().X / scaleFactor, point.getPoint().Y / scaleFactor);
                        invalidate();
                    }
                }

            Log.e("PaintView", "----------------------------- end read -----------------------------");


            setStrokeWidthColor(lastWidth, lastColor);
        }

    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Only the shapes and the last dimensions are saved; the paint list, current paths and
        // Firebase listener are not part of the saved state.
        return new SavedState(superState, mDrawShapes,
                mLastDimensionW, mLastDimensionH);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Any other state type is handed to the superclass unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        mDrawShapes = ss.getDrawShapes();
        mLastDimensionW = ss.getLastDimensionW();
        mLastDimensionH = ss.getLastDimensionH();
    }


    public void setColor(int color) {
        // Copies the current paint so only strokes begun after this call use the new colour;
        // mCurrentColor is the colour written into pushed paths.
        final SerializablePaint paint = new SerializablePaint(
                getCurrentPaint());
        paint.setColor(color);
        mPaintList.add(paint);
        mCurrentColor = color;
    }

    public void setStrokeWidth(float width) {
        final SerializablePaint paint = new SerializablePaint(
                getCurrentPaint());
        // The width is kept in view pixels: a requested 20 gives a 5 pixel paint, and touchUp
        // multiplies it back to 20 when pushing.
        mStrokeWidth = width / scaleFactor;
        paint.setStrokeWidth(mStrokeWidth);
        mPaintList.add(paint);
    }

    /**
     * Unlike setStrokeWidth, the width is taken as view pixels without scaling, and mCurrentColor
     * is left unchanged.
     */
    public void setStrokeWidthColor(float width, int color) {
        final SerializablePaint paint = new SerializablePaint(
                getCurrentPaint());

        paint.setStrokeWidth(width);
        paint.setColor(color);
        mPaintList.add(paint);
        mStrokeWidth = width;
        Log.e("local stroke width ", mStrokeWidth + " ");
    }

    /**
     * Changes only the paint list, not mStrokeWidth or mCurrentColor, so a remote style is not
     * written into paths pushed from here.
     */
    public void setRemoteWidthColor(int width, int color) {
        final SerializablePaint paint = new SerializablePaint(
                getCurrentPaint());
        paint.setStrokeWidth(width / scaleFactor);
        paint.setColor(color);
        mPaintList.add(paint);

    }

    private SerializablePaint getCurrentPaint() {
        // Throws if called before initPaint, since the list starts empty.
        return mPaintList.get(mPaintList.size() - 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Fills the whole canvas first so nothing from the previous frame remains.
        canvas.drawColor(mBgColor);

        if (mBgBitmap != null) {
            canvas.drawBitmap(mBgBitmap, 0, 0, mBgPaint);
        }
        for (DrawShape shape : mDrawShapes) {
            shape.draw(canvas);
        }
    }


    private void paint(DrawShape shape) {
        // With painting disabled the shape is dropped, though touch points are still collected and
        // pushed.
        if (!bPaintEnable)
            return;

        mDrawShapes.add(shape);

    }

    /**
     * Points of the local stroke in progress, in stored coordinates with a timestamp each; touchUp
     * pushes them and then clears the list.
     */
    java.util.ArrayList<PointDB> points = new ArrayList<PointDB>();


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Masking drops the pointer-index bits, so a second finger's down or up becomes a pointer
        // action that matches no case and is ignored.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (isPenMode)
                    touchDown(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (isPenMode)
                    touchMove(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isPenMode)
                    touchUp(x, y);
        }
        // The view is redrawn and the event consumed even outside pen mode, so touches never pass
        // to views behind it.
        invalidate();

        return true;
    }

    private void touchDown(float x, float y) {
        mCurrentX = x;
        mCurrentY = y;
        Point point = new Point();
        point.X = mCurrentX * scaleFactor;
        point.Y = mCurrentY * scaleFactor;
        // Stored points are scaled up by scaleFactor, while the drawn path keeps view coordinates.
        points.add(new PointDB(System.currentTimeMillis(), point));

        mCurrentPath = new SerializablePath();
        mCurrentPath.moveTo(mCurrentX, mCurrentY);

        // The shape takes the paint current at touch-down, so a style change in mid-stroke affects
        // only the next stroke.
        paint(new DrawPath(mCurrentPath, getCurrentPaint()));
    }

    private void touchRemoteDown(float x, float y) {
        mRemoteCurrentX = x;
        mRemoteCurrentY = y;

        mRemoteCurrentPath = new SerializablePath();
        mRemoteCurrentPath.moveTo(mRemoteCurrentX, mRemoteCurrentY);
        paint(new DrawPath(mRemoteCurrentPath, getCurrentPaint()));
    }

    private void touchMove(float x, float y) {
        float previousX = mCurrentX;
        float previousY = mCurrentY;

        mCurrentX = x;
        mCurrentY = y;

        // The curve ends at the midpoint of the previous and new positions, with the previous
        // position as control point: moving from (10, 10) to (20, 30) adds a curve ending at (15,
        // 20), and that midpoint, not the raw touch, is what gets stored.
        float cX = (mCurrentX + previousX) / 2;
        float cY = (mCurrentY + previousY) / 2;

        mCurrentPath.quadTo(previousX, previousY, cX, cY);
        Point point = new Point();
        point.X = cX * scaleFactor;
        point.Y = cY * scaleFactor;
        points.add(new PointDB(System.currentTimeMillis(), point));
    }

    /**
     * Applies the same midpoint smoothing as touchMove, but to the remote path and position, and
     * records no points.
     */
    private void touchRemoteMove(float x, float y) {
        float previousRemoteX = mRemoteCurrentX;
        float previousRemoteY = mRemoteCurrentY;

        mRemoteCurrentX = x;
        mRemoteCurrentY = y;

        float cX = (mRemoteCurrentX + previousRemoteX) / 2;
        float cY = (mRemoteCurrentY + previousRemoteY) / 2;

        mRemoteCurrentPath.quadTo(previousRemoteX, previousRemoteY, cX, cY);
    }

    private void touchUp(float x, float y) {

        // A straight line to the lift point closes the gap left after the last midpoint.
        mCurrentPath.lineTo(x, y);

        Point point = new Point();
        point.X = x * scaleFactor;
        point.Y = y * scaleFactor;
        points.add(new PointDB(System.currentTimeMillis(), point));

        // A tap records the down and up points, so it is pushed as a two-point path; the list is
        // cleared either way.
        if (points.size() > 1) {
            //path is finished to construct ...push it to firebase
            PathDB pathDB = new PathDB(Utils.getColorAsString(mCurrentColor), points, Utils.getConnectedUser().getUserId() + "", mStrokeWidth * scaleFactor);
            Log.e("PaintView", "----------------------------- pushed path size= " + points.size() + " -----------------------------");
            DatabaseReference pathRef = myRef.child("paths").push();
            // push() adds a child under a generated key. This device's own listener also receives
            // it, and reDrawPath skips it by that key.
            pushedKeys.add(pathRef.getKey());
            // The key is recorded before the write, so it is already in pushedKeys when this
            // device's listener reports the new child.
            pathRef.setValue(pathDB);
        }
        points.clear();

    }

    private void touchRemoteUp(float x, float y) {
        mRemoteCurrentPath.lineTo(x, y);


    }

    public void setStatusInProgress(OnSuccessListener onSuccessListener) {
        // The given listener runs only once the status write succeeds.
        myRef.child("status").setValue("inprogress").addOnSuccessListener(onSuccessListener);
    }

    public void setStatusFinished() {
        myRef.child("status").setValue("finished");
    }

    public void setPenMode(boolean penMode) {
        // Outside pen mode, touches are still consumed but draw nothing.
        isPenMode = penMode;
    }
}
