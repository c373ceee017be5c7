/*
 * Turns a drama job's status code and a free-text worker state or note into short Chinese display
 * labels. For the processing status and for worker notes, substrings are tested in a fixed order
 * and the first match wins, so a text holding several keywords gets the earliest label.
 */
package com.miretia.nativev3.drama;

/** Plain Chinese presentation for drama generation status and local worker state. */
public final class DramaProgress {
  private DramaProgress() {}

  /**
   * A null status throws NullPointerException from the switch; state is read only for the
   * processing status.
   */
  public static String label(String status, String state) {
    switch (status) {
      case "completed":
        return "成片可看";
      case "failed":
        return "制作未完成";
      case "cancelled":
        return "已取消";
      case "queued":
        return "已排队";
      case "processing":
        if (state.contains("复检")) return "等待复检";
        if (state.contains("中断") || state.contains("恢复")) return "等待恢复";
        if (state.contains("回传")) return "正在交付";
        if (state.contains("质检") || state.contains("整理成片")) return "成片检查";
        if (state.contains("渲染") || state.contains("镜头") || state.contains("生成")) return "正在制作";
        return "制作准备";
      default:
        return "状态待更新";
    }
  }

  public static String worker(boolean eligible, String note) {
    if (!eligible) {
      return "制作服务暂离线，已提交的需求继续排队";
    }
    if (note.contains("环境暂未就绪") || note.contains("待核对")) {
      return "本机正在准备制作环境";
    }
    if (note.contains("空闲") || note.contains("可接单")) {
      return "本机已就绪，有需求会自动接单";
    }
    return "本机正在处理任务，新需求继续排队";
  }
}
