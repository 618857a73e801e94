/*
 * Tallies words and segments across four fixed score bands: 95–99, 85–94, 75–84 and 50–74. Word
 * and segment counts sit in two separate lists that the constructor builds identically. Increments
 * pick the band by score. append and the name lookups find bands by their label, such as
 * "85%-94%", ignoring case. Totals sum the counts over all four bands.
 */
package org.brarimex.tm3.computation.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.brarimex.tm3.analyzer.AnalyzerComponentInfo;

public class LeverageFuzzyCountInfo implements AnalyzerComponentInfo {

  /**
   * Both lists hold the same four bands in the same order, and every by-name lookup depends on
   * each label existing in both.
   */
  private List<FuzzyRange> _segmentCount;
  private List<FuzzyRange> _wordCount;

  public LeverageFuzzyCountInfo() {
    initialize();
  }

  /**
   * Adds the other instance's counts band by band, matched by label; a null argument is ignored.
   * Every instance builds the same labels, so each lookup finds its band; an unknown label would
   * make get throw NoSuchElementException.
   */
  public void append(LeverageFuzzyCountInfo info) {
    if (Objects.nonNull(info)) {
      info.getWordCount().forEach(f -> {
        final FuzzyRange current = getWordCount().stream().filter(c -> c.getName().equalsIgnoreCase(f.getName()))
            .findFirst()
            .get();
        current.increment(f.getCount());
      });
      info.getSegmentCount().forEach(f -> {
        final FuzzyRange current = getSegmentCount().stream().filter(c -> c.getName().equalsIgnoreCase(f.getName()))
            .findFirst()
            .get();
        current.increment(f.getCount());
      });
    }
  }

  /**
   * Labels come back in band order, from "95%-99%" down to "50%-74%".
   */
  public List<String> getNames() {
    return getWordCount().stream()
        .map(f -> f.getName())
        .collect(Collectors.toList());
  }

  /**
   * Optional.get throws NoSuchElementException when no band has this label.
   */
  public int getSegmentCountByName(String name) {
    return getSegmentCount().stream().filter(r -> r.getName().equalsIgnoreCase(name)).findFirst().get().getCount();
  }

  public int getTotalSegmentCount() {
    // The list always holds four bands, so the reduce result is never empty.
    return getSegmentCount().stream().map(r -> r.getCount()).reduce(Integer::sum).get();
  }

  public int getTotalWordCount() {
    return getWordCount().stream().map(r -> r.getCount()).reduce(Integer::sum).get();
  }

  public int getWordCountByName(String name) {
    return getWordCount().stream().filter(r -> r.getName().equalsIgnoreCase(name)).findFirst().get().getCount();
  }

  /**
   * Bounds are inclusive, so 94 falls in "85%-94%" and 95 in "95%-99%". A score in no band, such
   * as 100 or 49, changes nothing.
   */
  public void incrementSegmentCount(int segmentCount, int score) {
    final Optional<FuzzyRange> segment = find(getSegmentCount(), score);
    if (segment.isPresent()) {
      segment.get().increment(segmentCount);
    }
  }

  public void incrementWordCount(int wordCount, int score) {
    final Optional<FuzzyRange> word = find(getWordCount(), score);
    if (word.isPresent()) {
      word.get().increment(wordCount);
    }
  }

  @Override
  public String toString() {
    return "LeverageFuzzyCountInfo{" + "_segmentCount=" + _segmentCount + ", _wordCount=" + _wordCount + '}';
  }

  /**
   * The bands do not overlap, so at most one of them can match a score.
   */
  private Optional<FuzzyRange> find(List<FuzzyRange> ranges, int score) {
    return ranges.stream().filter(r -> r.match(score)).findFirst();
  }

  private List<FuzzyRange> getSegmentCount() {
    return _segmentCount;
  }

  private List<FuzzyRange> getWordCount() {
    return _wordCount;
  }

  private void initialize() {
    _segmentCount = new ArrayList<>();
    _wordCount = new ArrayList<>();
    _segmentCount.add(new FuzzyRange(95, 99));
    _segmentCount.add(new FuzzyRange(85, 94));
    _segmentCount.add(new FuzzyRange(75, 84));
    _segmentCount.add(new FuzzyRange(50, 74));

    _wordCount.add(new FuzzyRange(95, 99));
    _wordCount.add(new FuzzyRange(85, 94));
    _wordCount.add(new FuzzyRange(75, 84));
    _wordCount.add(new FuzzyRange(50, 74));
  }

  /**
   * Each band builds its label from its bounds, so (85, 94) becomes "85%-94%". The running count
   * starts at 0.
   */
  private class FuzzyRange {

    private int _count;
    private int _max;
    private int _min;
    private String _name;

    public FuzzyRange(int min, int max) {
      _max = max;
      _min = min;
      _name = String.valueOf(_min).concat("%").concat("-").concat(String.valueOf(_max)).concat("%");
    }

    /**
     * Equality and hashing ignore _count and compare only the bounds and label.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof FuzzyRange)) {
        return false;
      }
      FuzzyRange that = (FuzzyRange) o;
      return _max == that._max && _min == that._min && getName().equals(that.getName());
    }

    @Override
    public int hashCode() {
      return Objects.hash(_max, _min, getName());
    }

    @Override
    public String toString() {
      return "FuzzyRange{" + "_count=" + _count + ", _max=" + _max + ", _min=" + _min + ", _name='" + _name + '\'' + '}';
    }

    int getCount() {
      return _count;
    }

    String getName() {
      return _name;
    }

    void increment(int count) {
      _count += count;
    }

    boolean match(int score) {
      return _min <= score && _max >= score;
    }
  }
}
