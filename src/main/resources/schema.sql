-- The two lineage tables that JobService reads, with the columns its queries name.
create table if not exists mio099_lineage_fact (
    fact_guid varchar(64),
    record_type varchar(32),
    database_instance varchar(64),
    tech_source_object_name varchar(512),
    query_stmt varchar(65535),
    query_executions integer,
    last_execution_datetime timestamp,
    mio_create_date_time timestamp,
    mio_update_date_time timestamp
);

create table if not exists mio099_t_lineage_Qliksense_fact (
    query_start_datetime timestamp
);
