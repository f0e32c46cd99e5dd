/*
 * Checks that a BasePresenter's view field still answers after detach, giving a default instead of
 * reaching the real view.
 */
package mvp;

import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;

import mvpview.IMvpView;

/** Calls through a presenter's view once that view is gone are dropped. */
public class BasePresenterTest {

    /**
     * A view interface with one query that returns a boolean, so the test can tell the real answer
     * from a default.
     */
    public interface PlayerView extends IMvpView<Object> {
        boolean isVideoFinished();
    }

    /**
     * Answers true to every query, so a false from the presenter cannot have come from this view.
     */
    static class Player implements PlayerView {
        @Override
        public boolean isVideoFinished() {
            return true;
        }

        @Override
        public boolean isContextValid() {
            return true;
        }

        @Override
        public Context getContext() {
            return null;
        }
    }

    @Test
    public void aViewQuestionAskedAfterDetachAnswersFalse() {
        BasePresenter<PlayerView> presenter = new BasePresenter<PlayerView>() {
        };
        presenter.attach(new Player());
        presenter.detach();

        // mView is still set after detach and the call goes through it, but the answer is false,
        // not the Player's true.
        assertFalse(presenter.mView.isVideoFinished());
    }
}
