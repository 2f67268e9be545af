package com.telmetia.app.view.sport.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altario.app.util.DialogUtil;
import com.altario.app.util.Validator;
import com.telmetia.app.R;
import com.telmetia.app.entity.FriendData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.LineChartView;

/**
 * A fragment containing a line chart.
 */
public class ChartFragment extends Fragment {

    private LineChartView chart;
    /**
     * Null until the first generateData call, and prepareDataAnimation uses that to choose between
     * building and updating. After that its lines are changed in place: index 0 is the friends'
     * line and index 1 is the member's own line.
     */
    private LineChartData data;
    /**
     * When true, only the Y axis is attached, because the X bottom axis is set to null in both
     * branches.
     */
    private boolean hasAxes = true;
    private boolean hasAxesNames = true;
    /**
     * Matched against each FriendData.memberid to pick the speed for the blue line.
     */
    private String myId;

    /** The framework recreates the fragment with this one; the id comes back from the arguments. */
    public ChartFragment(){}

    /**
     * 传入当前用户id 进行图表绘制
     */
    public ChartFragment(String memberId){
        super();
        myId = memberId;
        Bundle args = new Bundle();
        // Same key that onCreateView reads, so an instance recreated through the empty constructor
        // still gets the id.
        args.putString("memberId", memberId);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Read from the arguments instead of the field, because a recreated fragment only has the
        // arguments.
        myId = getArguments().getString("memberId");



        View rootView = inflater.inflate(R.layout.fragment_line_chart, container, false);

        chart = (LineChartView) rootView.findViewById(R.id.chart);
        chart.setOnValueTouchListener(new ValueTouchListener());
        // Automatic fitting is off, so the visible range is whatever resetViewport last set.
        chart.setViewportCalculationEnabled(false);
        // 初始占位数据
        List<FriendData> list = new ArrayList<>();
        // Placeholder with null id and name and speed 0. Data is still null here, so this builds
        // both lines, with a viewport 1 wide and 12 high.
        list.add(new FriendData(null,null,0f));
        prepareDataAnimation(list);

        return rootView;

    }


    /**
     * 重新调整 视图大小 以显示 全部数据
     * @param width 横轴
     * @param height 纵轴
     */
    private void resetViewport(float width, float height) {

        if(chart != null){
            try {
                // Copies the current maximum viewport, then all four edges are overwritten.
                final Viewport v = new Viewport(chart.getMaximumViewport());
                // The visible range is x 0..width and y 0..height.
                v.bottom = 0;
                v.top = height;

                v.left = 0;
                v.right = width;

                // Maximum and current viewport get the same bounds, so the chart shows exactly x
                // 0..width and y 0..height.
                chart.setMaximumViewport(v);
                chart.setCurrentViewport(v);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    List<FriendData> mList;

    /**
     * 数据生成
     */
    private void generateData(List<FriendData> list ) {

        // The list is not sorted here, so the first list is plotted in the caller's order.
        mList = list;
        // Stays 0 if no entry matches myId. If several entries match, the last one wins.
        float mySpeed = 0f;
        List<Line> lines = new ArrayList<Line>();
        List<PointValue> values = new ArrayList<PointValue>();
        for (int j = 0; j < list.size(); ++j) {
            FriendData fd = list.get(j);
            values.add(new PointValue(j * 1f, fd.speed));
            // 记录本人的数据
            if(myId.equals(fd.memberid)){
             mySpeed = fd.speed;
            }
        }
        Line line = new Line(values);
        line.setColor(ChartUtils.COLOR_VIOLET);
        line.setHasPoints(true);
        line.setShape(ValueShape.CIRCLE);
        line.setCubic(false);
        line.setFilled(false);
        line.setHasLabels(true);
        line.setHasLabelsOnlyForSelected(false);
        line.setHasLines(true);

        lines.add(line);
        // 生成自己地数据线
        List<PointValue> valuesMy = new ArrayList<PointValue>();
        // The endpoints lie past the viewport, which spans x 0..size. With 5 friends the points
        // sit at x 0..4, the view spans 0..5 and this line runs from -1 to 6, so it crosses the
        // whole visible width.
        valuesMy.add(new PointValue(-1f, mySpeed));
        valuesMy.add(new PointValue(list.size()+1f, mySpeed));
        Line lineMy = new Line(valuesMy);
        lineMy.setColor(ChartUtils.COLOR_BLUE);
        lineMy.setHasLines(true);
        lineMy.setHasPoints(false);
        lines.add(lineMy);

        data = new LineChartData(lines);

        if (hasAxes) {
            Axis axisX = new Axis();  // x轴
            Axis axisY = new Axis().setHasLines(true); // y轴
            if (hasAxesNames) {
                axisX.setName("好友");
                axisY.setName("速度 km/h");
            }
            data.setAxisXBottom(null);
            data.setAxisYLeft(axisY);
        } else {
            data.setAxisXBottom(null);
            data.setAxisYLeft(null);
        }

        data.setBaseValue(Float.NEGATIVE_INFINITY);
        chart.setLineChartData(data);

    }

    public void prepareDataAnimation(List<FriendData> list) {
        try {

            // data is null only before the first generateData. Only later calls sort the list, and
            // only they animate. Every call fits the viewport to the list.
            if (data == null){
                // The first call builds both lines; it does not sort or animate.
                generateData(list);
            }else{
                float mySpeed = 0f;
                // Reuses the Line built by generateData and drops its old points.
                Line line = data.getLines().get(0);
                line.getValues().clear();
                // Sorts the caller's list in place by FriendData's natural order. mList is set
                // after the sort, so a point index still matches a list position.
                Collections.sort(list);
                mList = list;
                for(int i = 0; i < list.size() ; i++ ){
                    FriendData fd = list.get(i);
                    PointValue value =  new PointValue(i, fd.speed);
                    line.getValues().add(value);
                    if(myId.equals(fd.memberid)){
                        mySpeed = fd.speed;
                    }
                }

                // 设置自己的数据点
                Line lineMy = data.getLines().get(1);
                PointValue pv0 = lineMy.getValues().get(0);
                // setTarget moves both endpoints during startDataAnimation. The x targets keep the
                // -1..size+1 span for the new list size.
                pv0.setTarget(-1f,mySpeed);
                PointValue pv1 = lineMy.getValues().get(1);
                pv1.setTarget(list.size()+1f,mySpeed);


                chart.startDataAnimation();
            }
            // 纵轴至少 12 km/h，且容下最快的速度
            float fastest = 12f;
            for (FriendData fd : list) {
                fastest = Math.max(fastest, fd.speed);
            }
            resetViewport(list.size(), fastest);

        } catch (Exception e) {
            DialogUtil.showToasMsg(getActivity(),"====prepareDataAnimation===="+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 数据节点 被点击
     */
    private class ValueTouchListener implements LineChartOnValueSelectListener {

        @Override
        public void onValueSelected(int lineIndex, int pointIndex, PointValue value) {
            try {
                if(lineIndex == 0 && mList != null){
                    FriendData fd = mList.get(pointIndex);// 根据 点的索引 查找 对应的 好友数据
                    if(Validator.isNotEmpty(fd.name)){
                        // pointIndex + 1 is the friend's position in the plotted list, which is
                        // shown as the rank.
                        DialogUtil.showToastCust(getActivity(),fd.name+"的速度:"+value.getY()+"km/h ，\n其速度排名：第"+(pointIndex+1));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        @Override
        public void onValueDeselected() {

        }

    }
}
