/*
 * Builds the composer's attachment list from fixed parallel title and icon tables, optionally
 * leaving out the contact-card entry.
 */
package com.miretia.nativev3.ui;

/** Attachment actions offered in the chat composer, with their titles and icons. */
final class ChatAttachmentMenu {
  static final String[] TITLES = {
      "图片", "拍摄", "语音消息", "视频消息", "语音通话", "视频通话",
      "文件", "名片", "资产红包"
  };
  static final String[] ICONS = {
      "image", "camera", "mic", "videocam", "phone", "videocam",
      "folder-add", "contact-card", "asset-packet"
  };

  final int[] actions;
  final String[] titles;
  final String[] icons;

  ChatAttachmentMenu(boolean hideContactCard) {
    // The entries are indices into TITLES and ICONS. Hiding the contact card drops index 7 and
    // leaves eight entries, and titles and icons stay aligned with actions.
    actions = hideContactCard
        ? new int[] {0,1,2,3,4,5,6,8}
        : new int[] {0,1,2,3,4,5,6,7,8};
    titles = new String[actions.length];
    icons = new String[actions.length];
    for (int i = 0; i < actions.length; i++) {
      titles[i] = TITLES[actions[i]];
      icons[i] = ICONS[actions[i]];
    }
  }
}
