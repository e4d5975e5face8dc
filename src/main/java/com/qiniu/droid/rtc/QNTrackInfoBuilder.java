package com.qiniu.droid.rtc;

/**
 * Track 信息构造者
 */
public abstract class QNTrackInfoBuilder {

    /**
     * 设置数据源类型
     *
     * @param sourceType 数据源类型
     * @see QNSourceType
     */
    public abstract QNTrackInfoBuilder setSourceType(QNSourceType sourceType);

    /**
     * 设置是否为主流
     *
     * @param isMaster Track 是否为主流，在合流时使用
     */
    public abstract QNTrackInfoBuilder setMaster(boolean isMaster);

    /**
     * 设置码率
     *
     * @param bitrate 码率
     */
    public abstract QNTrackInfoBuilder setBitrate(int bitrate);

    /**
     * 设置数据源的标记
     *
     * @param tag 标记
     */
    public abstract QNTrackInfoBuilder setTag(String tag);

    /**
     * 设置视频数据源预览采集分辨率<p/>
     * 注意：设置的预览分辨率不能小于视频编码分辨率 {@link QNTrackInfoBuilder#setVideoEncodeFormat(QNVideoFormat)}
     *
     * @param videoPreviewFormat 视频预览采集分辨率
     * @see QNVideoFormat
     */
    public abstract QNTrackInfoBuilder setVideoPreviewFormat(QNVideoFormat videoPreviewFormat);

    /**
     * 设置视频数据源编码分辨率<p/>
     * 注意：设置的编码分辨率不能大于视频预览采集分辨率 {@link QNTrackInfoBuilder#setVideoPreviewFormat(QNVideoFormat)}
     *
     * @param videoEncodeFormat 视频编码分辨率
     * @see QNVideoFormat
     */
    public abstract QNTrackInfoBuilder setVideoEncodeFormat(QNVideoFormat videoEncodeFormat);

    /**
     * 设置需要渲染播放的窗口
     *
     * @param surfaceView 待渲染播放的窗口
     */
    public abstract QNTrackInfoBuilder setRenderWindow(QNSurfaceView surfaceView);

    /**
     * 创建 QNTrackInfo
     */
    public abstract QNTrackInfo create();
}
