/*
 * Plays one camera's stream. initData asks MonitorVideoPresenter for the point in the "ID" extra,
 * which MonitorMarkListActivity fills with the point id. The presenter calls back setName for the
 * title and startVideo with the camera's JSON. Both startVideo and onPause use the VideoView found
 * in initView.
 */
package com.zalmevex.school.thematic.map.activity;

import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

import com.alibaba.fastjson.JSONObject;
import com.github.lorsavan.utils.ToastUtil;
import com.github.telbelix.presenter.BasePresenter;
import com.github.telbelix.view.BaseActivity;
import com.zalmevex.school.thematic.map.R;
import com.zalmevex.school.thematic.map.presenter.MonitorVideoPresenter;
import com.zalmevex.school.thematic.map.viewInterface.MonitorVideoInterface;

/**
 * 监控画面: the live stream of the camera point in extra "ID", played from the camera's address
 * ("ip") and its recorder channel ("nvr") as rtsp://ip/nvr in the platform's VideoView.
 */
public class PlayActivity extends BaseActivity implements MonitorVideoInterface {

    private VideoView videoView;

    @Override
    public int getLayout() {
        return R.layout.activity_play;
    }

    @Override
    public BasePresenter initData() {
        MonitorVideoPresenter presenter = new MonitorVideoPresenter(this);
        presenter.requestVideo(getIntent().getStringExtra("ID"));
        return presenter;
    }

    @Override
    public void initView(View view) {
        videoView = findViewById(R.id.video);
    }

    @Override
    public void setName(String name) {
        setTitle(name);
    }

    @Override
    public void startVideo(JSONObject jsonObject) {
        String ip = jsonObject.getString("ip");
        // A missing or empty "ip" means the point has no camera stream, so the user gets a toast
        // and the VideoView is left untouched.
        if (ip == null || ip.isEmpty()) {
            ToastUtil.showShort(getContext(), "该点位没有监控画面");
            return;
        }
        videoView.setVideoURI(Uri.parse("rtsp://" + ip + "/" + jsonObject.getString("nvr")));
        videoView.start();
    }

    @Override
    protected void onPause() {
        // Playback is stopped and released whenever the screen leaves the foreground. Nothing in
        // this class starts it again on return; only another startVideo call does.
        videoView.stopPlayback();
        super.onPause();
    }
}
