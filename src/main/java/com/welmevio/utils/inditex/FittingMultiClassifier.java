/*
 * Passes each read and each clear on to every registered classifier, so several strategies see the
 * same read stream. A query goes to one chosen classifier through the two-argument
 * isInFittingRoom. The interface's one-argument form always answers NOT_KNOWN_EPC here.
 */
package com.welmevio.utils.inditex;

import com.welmevio.spec.model.TagDataX;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FittingMultiClassifier implements FittingClassifier {

	private List<FittingClassifier> classifiers;
	
	public FittingMultiClassifier() {
		classifiers = new ArrayList<FittingClassifier>();
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	public void add(FittingClassifier classifier) {
		// contains uses equals, so a classifier already registered is not added again and does not
		// get each read twice.
		if (!classifiers.contains(classifier)) {
			classifiers.add(classifier);
		}
		
	}
	
	@Override
	public void update(TagDataX data) {
		for (FittingClassifier ft : classifiers) {
			ft.update(data);
		}
		
	}

	@Override
	public State isInFittingRoom(String epc) {
		return State.NOT_KNOWN_EPC;
	}

	/**
	 * The classifier passed in is queried directly, whether or not it was added here.
	 */
	public State isInFittingRoom(String epc, FittingClassifier classifier) {
		return classifier.isInFittingRoom(epc);
	}
	
	/**
	 * Returns the list itself, not a copy, so changes made through it change which classifiers get
	 * fed.
	 */
	public Collection<FittingClassifier> getClassifiers() {
		return classifiers;
	}

	@Override
	public void clear() {
		for (FittingClassifier ft : classifiers) {
			ft.clear();
		}
		
	}

	@Override
	public void clear(String epc) {
		for (FittingClassifier ft : classifiers) {
			ft.clear(epc);
		}
		
	}
}
