/*
 * Supplies Korean for fixed Japanese UI texts, looked up by exact text. The map is filled once,
 * when the eager singleton is built at class load, and only read afterwards.
 */
package com.ralnevan.android.kr;

import com.ralnevan.android.utils.ResourceStrings;

import java.util.HashMap;
import java.util.Map;

/**
 * Korean texts for the Japanese texts written in the code; a text without an entry stays as written.
 */
public final class KrStringLocalizer implements ResourceStrings.Localizer {

    private static final KrStringLocalizer instance = new KrStringLocalizer();

    /**
     * Keys must match the source text exactly, including line breaks and full-width punctuation.
     */
    private final Map<String, String> texts = new HashMap<String, String>();

    public static KrStringLocalizer getInstance() {
        return instance;
    }

    private KrStringLocalizer() {
        texts.put("キャンセル", "취소");
        texts.put("閉じる", "닫기");
        texts.put("再試行", "재시도");
        texts.put("送信", "전송");
        texts.put("送信確認", "전송 확인");
        texts.put("購入", "구매");
        texts.put("購入ページへ", "구매 페이지로");
        texts.put("購入制限", "구매 제한");
        texts.put("販売停止", "판매 중지");
        texts.put("ログアウト", "로그아웃");
        texts.put("ログアウトします。よろしいですか？", "로그아웃하시겠습니까?");
        texts.put("ネットワークエラー", "네트워크 오류");
        texts.put("サーバー接続エラー", "서버 연결 오류");
        texts.put("アイテム購入確認", "아이템 구매 확인");
        texts.put("読み込み中\nしばらくお待ちください", "불러오는 중\n잠시 기다려 주세요");
        // Both wordings of the connection advice are keys and map to one Korean text.
        texts.put("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。",
                "인터넷 연결을 확인해 주세요. 연결되어 있다면 잠시 후 다시 시도해 주세요.");
        texts.put("インターネット接続を確認してください。インターネット接続が有効な場合、時間をおいてからお試しください。",
                "인터넷 연결을 확인해 주세요. 연결되어 있다면 잠시 후 다시 시도해 주세요.");
        texts.put("端末に該当アプリが設置されていません。", "단말기에 해당 앱이 설치되어 있지 않습니다.");
        texts.put("購入制限のため購入する事ができません", "구매 제한으로 구매할 수 없습니다");
        texts.put("現在このゲームではアイテム販売を停止しております", "현재 이 게임에서는 아이템 판매를 중지하고 있습니다");
        texts.put("購入できませんでした。\n\nしばらくしてから\n再度購入ボタンを押して下さい。",
                "구매하지 못했습니다.\n\n잠시 후\n구매 버튼을 다시 눌러 주세요.");
    }

    @Override
    public String localize(String japaneseText) {
        return texts.get(japaneseText);
    }
}
