package com.zalrebex.zangi.screens.sms;

import com.zalrebex.zangi.core.model.sticker.StickerBucket;

import java.util.List;

/**
 * The tabs of the emoji and sticker panel: the models the tab strip and the pager share, and the
 * kinds of tab (emoji, recent stickers, one per sticker bucket, GIFs, and the settings and market
 * tabs, which open a screen instead of a page).
 */
public interface StickerTabsContract {

    interface StickerTabModels {

        /**
         * Takes the panel's tab items as they are loaded.
         */
        interface EmojiItemsListener<T> {
            void addItemsToAdapters(List<T> items, boolean updateExist);

            void addItem(T item);
        }

        interface EmojiPanelItem {
            StickerTabVariants.EmojiTabType getType();
        }
    }

    interface StickerTabVariants {

        enum EmojiTabType {
            EMOJI, RECENT, BUCKET, GIF, SETTINGS, MARKET
        }

        /**
         * A tab of the panel; a BUCKET tab carries its bucket and whether that bucket is bought or
         * paid.
         */
        class BucketSmileItem implements StickerTabModels.EmojiPanelItem {
            private final EmojiTabType type;
            private final StickerBucket bucket;
            private final boolean purchased;

            public BucketSmileItem(EmojiTabType type) {
                this(type, null, false);
            }

            public BucketSmileItem(EmojiTabType type, StickerBucket bucket, boolean purchased) {
                this.type = type;
                this.bucket = bucket;
                this.purchased = purchased;
            }

            @Override
            public EmojiTabType getType() {
                return type;
            }

            public EmojiTabType getTabType() {
                return type;
            }

            public StickerBucket getBucket() {
                return bucket;
            }
        }
    }
}
