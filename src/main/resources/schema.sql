-- The airbill database: the tables and columns that the library's SQL names.

create table holding_tank (
  data_source integer,
  source_file varchar(20),
  update_dt datetime,
  update_count integer,
  create_date date,
  ibc_bill_num varchar(20),
  gateway_origin varchar(20),
  shpr_name varchar(40),
  shpr_addr1 varchar(40),
  shpr_addr2 varchar(40),
  ship_ref_num varchar(30),
  second_ship_ref varchar(30),
  shpr_city varchar(30),
  shpr_state varchar(20),
  shpr_zip varchar(10),
  shpr_country varchar(30),
  shpr_phone varchar(20),
  dls_acct_num varchar(20),
  ship_acct_num varchar(20),
  origin char(3),
  final_dest char(3),
  contents varchar(10),
  terms char(1),
  packaging char(1),
  insurance_amount decimal(12,2),
  num_pieces integer,
  value decimal(12,2),
  weight decimal(10,2),
  description varchar(60),
  service varchar(2),
  consignee1 varchar(40),
  consignee2 varchar(40),
  con_street_1 varchar(40),
  con_street_2 varchar(40),
  con_city varchar(30),
  con_state varchar(30),
  con_phone varchar(20),
  con_email varchar(60),
  con_tax_id varchar(30),
  tp1_man_dest char(3),
  outlying char(1)
);

create table holding_tank_email (
  holding_tank_rowid integer,
  email varchar(60),
  do_gateway boolean,
  do_manifest boolean,
  do_disp_code boolean,
  do_pod boolean
);

create table ctry_c (
  ctry_code varchar(3),
  ctry_name varchar(40),
  primary_tlc char(3)
);

create table state_c (
  ctry_code varchar(3),
  ste_code varchar(3),
  ste_name varchar(40),
  ste_type char(1)
);

create table users (
  username varchar(20),
  station char(3)
);

create table profiles (
  profile_key serial,
  ibc_bill_num varchar(20),
  ship_ref_num varchar(30),
  ship_acct_num varchar(20),
  cust_key integer,
  stage char(1),
  tp1_name char(3),
  tp1_import_date date,
  tp1_man_dest char(3),
  origin char(3),
  final_dest char(3),
  contents varchar(10),
  terms char(1),
  num_pieces integer,
  num_unbagged integer,
  weight decimal(10,2),
  value decimal(12,2),
  description varchar(60),
  consignee1 varchar(40),
  consignee2 varchar(40),
  con_street_1 varchar(40),
  con_street_2 varchar(40),
  con_city varchar(30),
  con_state varchar(30),
  timex integer,
  outlying char(1),
  tp2_name char(3),
  tp2_man_dest char(3),
  tp3_name char(3),
  tp3_man_dest char(3),
  tp4_name char(3),
  tp4_man_dest char(3)
);

create table profiles_d (
  profile_key integer,
  con_phone varchar(20),
  second_ship_ref varchar(30),
  service varchar(2),
  packaging char(1),
  insurance_amount decimal(12,2)
);

create table history_d (
  serial_key integer,
  change_type char(1),
  user_name varchar(20),
  hist_date datetime
);

create table trueship (
  profile_key integer,
  name varchar(40),
  address1 varchar(40),
  address2 varchar(40),
  city varchar(30),
  state varchar(20),
  zip varchar(10),
  country varchar(30),
  phone varchar(20)
);

create table comment_d (
  comment_text varchar(40),
  c_date datetime,
  line_no integer,
  username varchar(20),
  hist_date datetime,
  serial_key integer
);

create table profiles_x (
  profile_key integer,
  px_code char(1),
  px_val varchar(60)
);

create table abx_route_fmt2g (
  zip char(5),
  state char(2),
  route_sort varchar(10),
  route_hub varchar(10),
  regional_hub_codes varchar(10)
);

create table abx_hub (
  hub_indicator char(1),
  hub_code varchar(10)
);
