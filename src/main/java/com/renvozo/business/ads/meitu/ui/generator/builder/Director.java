/*
 * Routes each kind of ad element to the builder that creates its view: each constant's direct
 * passes the BuilderArgs to its builder and returns that builder's boolean result. Enum constants
 * exist once per process, so a builder held in a constant's field is reused for every element
 * built through that constant. The two progress-bar constants construct a new builder on each
 * call, so per-view state never carries from one element to the next.
 */
package com.renvozo.business.ads.meitu.ui.generator.builder;

public enum Director {
    HotspotDirector {
        // Created once with this constant and shared by every hotspot element directed here.
        private ViewBuilder hotSpotBuilder = new ViewBuilder();

        @Override
        public boolean direct(BuilderArgs builderArgs) {
            return hotSpotBuilder.build(builderArgs);
        }
    },
    ImageDirector {
        private ImageViewBuilder mBuilder = new ImageViewBuilder();

        @Override
        public boolean direct(BuilderArgs builderArgs) {
            return mBuilder.build(builderArgs);
        }
    },
    ButtonDirector {
        private ButtonBuilder buttonBuilder = new ButtonBuilder();

        @Override
        public boolean direct(BuilderArgs builderArgs) {
            return buttonBuilder.build(builderArgs);
        }
    },
    ProgressBarDirector {
        @Override
        public boolean direct(BuilderArgs builderArgs) {
            // ProgressBarBuilder 持有状态，每次都用新的
            return new ProgressBarBuilder().build(builderArgs);
        }
    },
    GifImageDirector {
        private GifImageBuilder gifImageBuilder = new GifImageBuilder();

        @Override
        public boolean direct(BuilderArgs builderArgs) {
            return gifImageBuilder.build(builderArgs);
        }
    },
    VideoDirector {
        private VideoViewBuilder videoViewBuilder = new VideoViewBuilder();

        @Override
        public boolean direct(BuilderArgs builderArgs) {
            return videoViewBuilder.build(builderArgs);
        }
    },
    TextDirector {
        private TextViewBuilder textViewBuilder = new TextViewBuilder();

        @Override
        public boolean direct(BuilderArgs builderArgs) {
            return textViewBuilder.build(builderArgs);
        }
    },
    LockAdTextDirector {
        private LockAdTextViewBuilder textViewBuilder = new LockAdTextViewBuilder();

        @Override
        public boolean direct(BuilderArgs builderArgs) {
            return textViewBuilder.build(builderArgs);
        }
    },

    ProgressBarShadeDirector {
        @Override
        public boolean direct(BuilderArgs builderArgs) {
            // A new builder on each call, the same approach as ProgressBarDirector, so each shade
            // view gets its own builder instance.
            return new ProgressBarShadeBuilder().build(builderArgs);
        }
    };

    /**
     * Each constant overrides this; the boolean is passed through unchanged from the chosen
     * builder's build.
     */
    public abstract boolean direct(BuilderArgs builderArgs);
}
