package com.privorix.development.utilities.beans;

import java.io.Serializable;

/**
 * Field checker held by the airbill form bean.
 */
public class IBCFieldCheck implements Serializable {
}
