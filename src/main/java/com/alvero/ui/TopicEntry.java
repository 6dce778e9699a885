/*
 * Pairs a help topic with a description string, with value equality over both fields. NONE pairs
 * HelpTopic.EMPTY with an empty description.
 */
package com.alvero.ui;

import com.alvero.util.MathUtil;

import org.jetbrains.annotations.NotNull;

public final class TopicEntry {
  @NotNull
  public static final TopicEntry NONE = new TopicEntry(HelpTopic.EMPTY, "");

  @NotNull
  public final HelpTopic topic;

  @NotNull
  public final String myDescription;

  public TopicEntry(@NotNull HelpTopic topic, @NotNull String description) {
    this.topic = topic;
    myDescription = description;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof TopicEntry)) return false;

    TopicEntry that = (TopicEntry)o;

    // The description is compared by value, but topic.equals falls back to identity, so two
    // entries whose topics were parsed separately from the same id are unequal.
    if (!myDescription.equals(that.myDescription)) {
      return false;
    }
    if (!topic.equals(that.topic)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return MathUtil.hash(topic, myDescription);
  }
}
