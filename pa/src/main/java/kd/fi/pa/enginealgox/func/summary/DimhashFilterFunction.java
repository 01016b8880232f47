/*
 * Prefilters rows against a Bloom filter of detail hashes. A row whose hash was added is always
 * kept, but a kept row may be a false positive.
 */
package kd.fi.pa.enginealgox.func.summary;

import com.google.common.hash.BloomFilter;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;

/**
 * 保留维度hash可能在明细布隆过滤器中的行
 */
public class DimhashFilterFunction extends FilterFunction {

    private static final long serialVersionUID = 1L;

    private final int dimhashIndex;

    private final BloomFilter<String> bloomFilter;

    public DimhashFilterFunction(RowMeta rowMeta, BloomFilter<String> bloomFilter) {
        this.dimhashIndex = rowMeta.getFieldIndex("dimhash");
        this.bloomFilter = bloomFilter;
    }

    @Override
    public boolean test(RowX rowX) {
        Object dimhash = rowX.get(dimhashIndex);
        // The lookup uses the hash's text form, so the filter must hold the hashes as the same
        // strings; rows with no hash are dropped.
        return dimhash != null && bloomFilter.mightContain(dimhash.toString());
    }
}
