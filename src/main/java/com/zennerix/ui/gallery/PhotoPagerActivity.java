/*
 * Pages through a post's choices full screen, one PhotoPagerFragment per choice, with the action
 * bar title showing the page number and choice text. start passes the post as a string plus the
 * starting page, and onCreate parses it back. If PostHolder holds a post with the same id, that
 * instance is used instead. Fragments fetch the post through getPost, and ChoiceSorter sorts the
 * choices when the activity finishes.
 */
package com.zennerix.ui.gallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import com.norrolor.ChoiceSorter;
import com.norrolor.DepthPageTransformer;
import com.norrolor.widget.HackyViewPager;
import com.zennerix.R;
import com.zennerix.model.Choice;
import com.zennerix.model.Post;
import com.zennerix.ui.BaseActivity;
import com.zennerix.util.PostHolder;

import java.util.List;

public class PhotoPagerActivity extends BaseActivity
  implements PhotoPagerFragment.IGetPost
{
  private GalleryPagerAdapter pagerAdapter;
  private Post post;
  private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
  {
    @Override
    public final void onPageScrollStateChanged(int state)
    {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    // Shows the page number and the choice text as the title
    @Override
    public final void onPageSelected(int position)
    {
        // Page 0 with choice text "Red" gives "1. Red"; empty or null text leaves just "1. ".
        String title = (1 + position + ". ") + (TextUtils.isEmpty(PhotoPagerActivity.this.pagerAdapter.getPageTitle(position)) ? "" : PhotoPagerActivity.this.pagerAdapter.getPageTitle(position).toString());
        PhotoPagerActivity.this.getSupportActionBar().setTitle(title);
    }
  };

  public static void start(Context context, Post post, int position)
  {
    Intent intent = new Intent(context, PhotoPagerActivity.class);
    // Post.toString is the serialized form that Post.fromJson reads back in onCreate.
    intent.putExtra("post", post.toString());
    intent.putExtra("position", position);
    StringBuilder logMessage = new StringBuilder("intent create; post id = ").append(post.getPostId());
    context.startActivity(intent);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    getWindow().setBackgroundDrawable(new ColorDrawable(-16777216));
    supportRequestWindowFeature(9);
    setContentView(R.layout.gallery_view);
    HackyViewPager pager = (HackyViewPager)findViewById(R.id.pager);
    this.post = Post.fromJson(getIntent().getStringExtra("post"));
    StringBuilder logMessage = new StringBuilder("get argument; post id = ").append(this.post.getPostId());
    // A held post with the same id replaces the parsed copy, so the pager and getPost share that
    // instance.
    Post heldPost = PostHolder.findByPostId(this.post.getPostId());
    if (heldPost != null)
      this.post = heldPost;
    this.pagerAdapter = new GalleryPagerAdapter(getSupportFragmentManager(), this.post);
    pager.setAdapter(this.pagerAdapter);
    pager.setPageTransformer(true, new DepthPageTransformer());
    // Adds the listener to the pager's list of page change listeners
    pager.addOnPageChangeListener(this.pageChangeListener);
    int position = getIntent().getIntExtra("position", 0);
    pager.setCurrentItem(position);
    // ViewPager reports no page change when asked for the page it is already on. So for position 0
    // the first title is set by calling the listener directly.
    if ((position == 0) && (this.pagerAdapter.getCount() > 0))
      this.pageChangeListener.onPageSelected(0);
  }

  @Override
  protected void onPause()
  {
    // Sorting happens only when the activity is finishing, not on every pause.
    if (isFinishing())
      ChoiceSorter.sortChoices(this.post);
    super.onPause();
  }

  @Override
  public final Post getPost()
  {
    return this.post;
  }

  /**
   * One page per choice, taken from the post's choice list at construction; getItem builds a
   * fragment from the choice id, and the title comes from the choice text.
   */
  static class GalleryPagerAdapter extends FragmentPagerAdapter
  {
    private final List<Choice> choices;
    private final String postId;

    public GalleryPagerAdapter(FragmentManager fragmentManager, Post post)
    {
      super(fragmentManager);
      this.postId = post.getPostId();
      this.choices = post.getChoices();
    }

    @Override
    public int getCount()
    {
      return this.choices.size();
    }

    @Override
    public Fragment getItem(int position)
    {
      StringBuilder logMessage = new StringBuilder("getitem; post id = ").append(this.postId);
      return PhotoPagerFragment.newInstance(((Choice)this.choices.get(position)).getChoiceId());
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
      return ((Choice)this.choices.get(position)).getText();
    }
  }
}
