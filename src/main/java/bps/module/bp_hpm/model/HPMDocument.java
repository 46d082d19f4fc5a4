/*
 * Stores a named document with a long description and one attached file, as a DBPermanentEntity
 * rather than a DBEntity.
 */
package bps.module.bp_hpm.model;

import bps.core.model.DBPermanentEntity;
import bps.module.admin.model.BPSFile;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * A document kept by the module; instructions attach it to activities by its name.
 */
@Entity
@Table(name = "bp_hpm_Documents")
public class HPMDocument extends DBPermanentEntity {

	private String name;

	/**
	 * Up to 8000 characters by the column length.
	 */
	@Column(length = 8000)
	private String description;

	/**
	 * One file row per document. There is no cascade, so the file has to be stored before the
	 * document refers to it.
	 */
	@OneToOne
	private BPSFile file;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public BPSFile getFile() {
		return file;
	}

	public void setFile(BPSFile file) {
		this.file = file;
	}
}
